/*
 * Describes one table column and turns it into pieces of generated Java entity source: a field
 * declaration with its name constant, a constructor parameter, the assignment for that parameter,
 * a Javadoc @param line and the imports these need. Each generator takes one of two paths chosen
 * by noReferences. A plain column maps its SQL type to a Java type. A foreign key column, when the
 * owning TableMapper creates references, emits one member per distinct referenced field read from
 * the database. Those rows are fetched once in the constructor through the TableMapper's
 * connection, while fk, pk, precision and scale are set afterwards through the Lombok setters.
 */
package com.torravio.jpamapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class ColumnMapper
{

    private static final Logger log = LoggerFactory.getLogger(ColumnMapper.class);

    /**
     * Held in lower case; generated code uses it as the Java field name, and its upper-case form
     * as the column name and the constant name.
     */
    private final String columnName;

    private final String comments;

    /**
     * SQL type name with any size suffix removed, e.g. NUMBER(10,2) is kept as NUMBER.
     */
    private final String type;

    private final int length;

    private boolean nullable = true;

    /**
     * Starts false and is set from outside after construction; the reference path is used only
     * when this is true and the table mapper creates references.
     */
    private boolean fk = false;

    private boolean pk = false;

    private int pkOrder;

    private int precision;

    /**
     * Any non-zero scale makes a NUMBER column map to BigDecimal, whatever its length.
     */
    private int scale;

    private final TableMapper tableMapper;

    /**
     * Rows from findReferences, sorted by field and then key position, so rows for the same field
     * sit together and each generator can skip a row whose field equals the one before.
     */
    private final List<Map<String, String>> parnerFields = new ArrayList<>();

    public ColumnMapper(String comments, int length, String columnName, boolean nullable, String type, TableMapper tableMapper)
            throws Exception
    {
        this.comments = comments;
        this.length = length;
        this.columnName = columnName.toLowerCase();
        this.type = type.contains("(") ? type.substring(0, type.indexOf('(')) : type;
        this.tableMapper = tableMapper;
        this.nullable = nullable;
        // This runs before fk is known, so rows are loaded for every column whenever references
        // are enabled; a column that is not first in any foreign key of this table gets an empty
        // list.
        if (tableMapper.isCreateReferences())
            this.parnerFields.addAll(findReferences());
    }

    /**
     * True when the column should be emitted as a plain scalar field.
     */
    private boolean noReferences()
    {
        return !this.tableMapper.isCreateReferences() || !this.fk;
    }

    public void generateFieldAssign(PrintWriter pw)
    {
        // A foreign key column with no reference rows writes nothing here, and the same holds in
        // the other generators.
        if (noReferences())
            pw.println("    this." + this.columnName + " = " + this.columnName + ";");
        else if (!this.parnerFields.isEmpty())
        {
            String last = "";
            for (Map<String, String> m : this.parnerFields)
            {
                final String field = m.get("field");
                // compareTo == 0 works as an equality test; only consecutive duplicates are
                // skipped, which is enough because the rows arrive sorted by field.
                if (field.compareTo(last) == 0)
                    continue;
                pw.println("    this." + field + " = " + field + ";");
                last = field;
            }
        }
    }

    public String generateField()
    {

        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        if (noReferences())
        {
            final String ucName = this.columnName.toUpperCase();
            if (StringUtils.isNotBlank(this.comments))
            {
                pw.println("  /**");
                pw.println("   * " + this.comments);
                pw.println("   */");
            }
            // A column named versioncontrol, in any letter case, is marked @Version and also stays
            // Integer whatever its length.
            if ("versioncontrol".equalsIgnoreCase(this.columnName))
                pw.println("  @Version");
            pw.println("  @Column(name = \"" + ucName + "\")");
            pw.println("  private " + getJavaSimpleTypeName() + " " + this.columnName + ";");
            pw.println();
            // For a column amount this emits field amount with @Column(name = "AMOUNT") and the
            // constant AMOUNT = "AMOUNT".
            pw.println("  public static final String " + ucName + " = \"" + ucName + "\";");
        }
        else if (!this.parnerFields.isEmpty())
        {
            String last = "";
            for (Map<String, String> m : this.parnerFields)
            {
                final String field = m.get("field");
                if (field.compareTo(last) == 0)
                    continue;
                final String ucField = field.toUpperCase();
                // The field is typed by the referenced class name from the query, so the generated
                // entity holds the related object rather than the key value.
                pw.println("  private " + m.get("ref") + " " + field + ";");
                pw.println();
                pw.println("  public static final String " + ucField + " = \"" + ucField + "\";");
                last = field;
            }
        }

        // The PrintWriter wraps the StringWriter directly with no buffer in between, so the text
        // is complete before close.
        String data = sw.toString();
        pw.close();
        return data;

    }

    public void generateJavaDocParam(PrintWriter pw)
    {
        if (noReferences())
            pw.println("   * @param " + this.columnName + " " + this.comments);
        else if (!this.parnerFields.isEmpty())
        {
            String last = "";
            for (Map<String, String> m : this.parnerFields)
            {
                final String field = m.get("field");
                if (field.compareTo(last) == 0)
                    continue;
                pw.println("   * @param " + field + " Nuevo valor de " + field);
                last = field;
            }
        }
    }

    public List<String> getImports()
    {
        final List<String> importData = new ArrayList<>();
        if (noReferences())
        {
            final String javaDataType = getJavaTypeName();
            // Types under java.lang need no import: java.lang.String is skipped, while
            // java.math.BigDecimal or java.sql.Date is added.
            if (!javaDataType.matches("java\\.lang\\.[^\\.]+"))
                importData.add(javaDataType);
        }
        else
            for (Map<String, String> m : this.parnerFields)
            {
                // Reference classes live in base package + "." + pac, and an import is added only
                // when that package differs from the entity's own. These rows are not
                // deduplicated, so a field spanning several key columns adds the same import once
                // per row.
                final String p = this.tableMapper.getBasePackageName() + "." + m.get("pac");
                if (!p.equals(this.tableMapper.getPackageName()))
                    importData.add(p + "." + m.get("ref"));
            }
        return importData;
    }

    public String generateParameter()
    {
        String data = "";
        if (noReferences())
            data = getJavaSimpleTypeName() + " " + this.columnName;
        else if (!this.parnerFields.isEmpty())
        {
            String last = "";
            for (Map<String, String> m : this.parnerFields)
            {
                final String field = m.get("field");
                if (field.equals(last))
                    continue;
                // Parameters are joined with a bare comma, e.g. "Foo foo,Bar bar".
                data += (data.isEmpty() ? "" : ",") + m.get("ref") + " " + field;
                last = field;
            }
        }
        return data;
    }

    private String getJavaTypeName()
    {
        // Uses contains rather than equals, so any type name that includes NUMBER takes the
        // numeric path; every other type must match an enum constant name exactly.
        if (this.type.contains("NUMBER"))
            return getJavaNumberDataType();
        DataTypes dType = DataTypes.valueOf(this.type);
        if (dType != null)
            return dType.getComplete();
        throw new RuntimeException("Tipo de SQL no considerado" + this.type);
    }

    public String getJavaSimpleTypeName()
    {
        if (this.type.contains("NUMBER"))
            return getJavaSimpleNumberDataType();
        DataTypes dType = DataTypes.valueOf(this.type);
        if (dType != null)
            return dType.getSingle();
        throw new RuntimeException("Tipo de SQL no considerado" + this.type);
    }

    /**
     * Scale is checked before length: NUMBER with length 10 and scale 0 gives Long, length 8 gives
     * Integer, and any scale such as 2 gives BigDecimal; versioncontrol stays Integer even when
     * longer than 8.
     */
    private String getJavaNumberDataType()
    {
        if (scale != 0)
            return "java.math.BigDecimal";
        if (this.length > 8 && !this.columnName.equalsIgnoreCase("versioncontrol"))
            return "java.lang.Long";
        return "java.lang.Integer";
    }

    /**
     * Must keep the same rules as getJavaNumberDataType, since that one feeds the imports and this
     * one the declarations.
     */
    private String getJavaSimpleNumberDataType()
    {
        if (scale != 0)
            return "BigDecimal";
        if (this.length > 8 && !this.columnName.equalsIgnoreCase("versioncontrol"))
            return "Long";
        return "Integer";
    }

    private List<Map<String, String>> findReferences() throws Exception
    {
        // Finds the foreign keys of this table in which this column sits at position 1, joins each
        // to its referenced constraint and to ffields on the constraint name, and returns per key
        // column the field name, a class name and a package segment cut from the referenced table
        // name. For a referenced table TABCDITEM, pac is characters 2 to 5 lowercased, abcd, and
        // ref is characters 6 onward lowercased with the first letter upper-cased, Item.
        final String sql = "select field,"
                + "       upper(substr(ref, 1, 1)) || substr(ref, 2, length(ref) - 1) ref,"
                + "       pac,column_name "
                + " from (select e.field,"
                + "               lower(substr(d.table_name, 6, length(d.table_name) - 5)) ref,"
                + "               lower(substr(d.table_name, 2, 4)) pac,a.position,a.column_name"
                + "          from user_cons_columns a,"
                + "               user_constraints  b,"
                + "               user_constraints  d,"
                + "               ffields           e"
                + "         where a.constraint_name = b.constraint_name and"
                + "               d.constraint_name = b.r_constraint_name and"
                + "               e.fk = a.constraint_name and a.constraint_name in ("
                + "                 select constraint_name from user_cons_columns where table_name = ? and column_name = ? and"
                + "               position = 1"
                + "               )"
                + "               order by 1,4)";
        PreparedStatement pst = null;
        ResultSet rst = null;
        try
        {
            pst = this.tableMapper.getConnection().prepareStatement(sql);
            // Both binds are upper-cased because the dictionary views hold unquoted names in upper
            // case.
            pst.setString(1, this.tableMapper.getTable().toUpperCase());
            pst.setString(2, this.columnName.toUpperCase());
            rst = pst.executeQuery();
            final List<Map<String, String>> results = new ArrayList<>();
            while (rst.next())
            {
                // Keys field, ref, pac and col hold the four selected columns in order.
                final Map<String, String> m = new HashMap<>();
                m.put("field", rst.getString(1));
                m.put("ref", rst.getString(2));
                m.put("pac", rst.getString(3));
                m.put("col", rst.getString(4));
                results.add(m);
            }
            return results;
        }
        finally
        {
            // Close failures are only logged, so they can't replace the query's result or its
            // exception.
            try
            {
                if (rst != null)
                    rst.close();
                if (pst != null)
                    pst.close();
            }
            catch (Exception e)
            {
                log.error("", e);
            }
        }

    }

}
