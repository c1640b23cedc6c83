package com.torravio.jpamapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang.StringUtils;

/**
 * Describes a foreign key of another table that points at this table's primary key, and writes the
 * Java snippets for the master entity: the list field that holds the detail entities, and its
 * imports.
 */
@Data
public class RelationshipMapper
{

    private final String constraintName;

    /** Field name, from tcampos.detail. */
    private final String field;

    /** The detail entity as "pac.Class", derived from tcampos.refe. */
    private final String reference;

    private final TableMapper tableMapper;

    public String generateField()
    {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        final String ucField = this.field.toUpperCase();
        pw.println("  private List<" + StringUtils.substringAfter(this.reference, ".") + "> " + this.field + ";");
        pw.println();
        pw.println("  public static final String " + ucField + " = \"" + ucField + "\";");
        String data = sw.toString();
        pw.close();
        return data;
    }

    public List<String> getImports()
    {
        final List<String> importData = new ArrayList<>();
        importData.add("java.util.List");
        // As in ColumnMapper, nothing is imported when the detail is in the entity's own package.
        final String p = this.tableMapper.getBasePackageName() + "." + StringUtils.substringBefore(this.reference, ".");
        if (!p.equals(this.tableMapper.getPackageName()))
            importData.add(this.tableMapper.getBasePackageName() + "." + this.reference);
        return importData;
    }

}
