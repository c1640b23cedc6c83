/*
 * Generates the Java source of a JPA entity class, and of an embeddable key class when the key is
 * composite, from a table in an Oracle schema. The constructor reads everything up front:
 * `prepareEntity` looks up an `Entity` row for naming and options, `findColumns` queries the data
 * dictionary (or `tcamposconsultablesid` for tables starting with "V"), and
 * `findMasterDetailReferences` loads foreign keys that point at this table. The two public
 * generators then write the classes from the `columns`, `primary`, `notNullable` and `master`
 * lists. Each column and relationship renders its own fragments through `ColumnMapper` and
 * `RelationshipMapper`.
 */
package com.torravio.jpamapper;

import com.torravio.jpamapper.model.Entity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import lombok.Data;

import org.hibernate.engine.spi.SessionImplementor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class TableMapper {
	private static final Logger log = LoggerFactory.getLogger(TableMapper.class);

	/**
	 * JDBC connection taken from the Hibernate session behind `em`, shared by both metadata
	 * queries.
	 */
	private final Connection connection;
	private final String basePackageName;

	private final String table;
	/**
	 * Holds only the last segment until `prepareEntity` prefixes it with `basePackageName`.
	 */
	private String packageName;
	private String entityName;
	private boolean history = false;
	private boolean createReferences = false;
	private boolean optimistic = false;
	private String superClass;
	private String interfaces;
	private EntityManager em;
	private Entity entity;

	/**
	 * Columns that are not part of the key; these become the main class properties.
	 */
	private final List<ColumnMapper> columns = new LinkedList<>();
	/**
	 * Key columns in query order; a size above 1 switches generation to an embedded key class.
	 */
	private final List<ColumnMapper> primary = new LinkedList<>();
	/**
	 * Includes key columns too, because `resultSetToMapperColumn` forces them non-nullable, so the
	 * constructor generators skip them with `isPk`.
	 */
	private final List<ColumnMapper> notNullable = new LinkedList<>();
	/**
	 * Foreign keys in other tables that reference this table's primary key.
	 */
	private final List<RelationshipMapper> master = new LinkedList<>();

	/**
	 * The order matters: `prepareEntity` must set `entityName` and `packageName` before columns
	 * and relationships are built. `findColumns` throws `Error` if the table has no key, so after
	 * construction `primary` is never empty.
	 */
	public TableMapper(String entityName, String table, String basePackageName) {
		this.basePackageName = basePackageName;
		this.table = table;
		em = JpaMapper.getEntityManager();
		connection = em.unwrap(SessionImplementor.class).connection();
		prepareEntity(entityName);
		findColumns();
		findMasterDetailReferences();
	}

	public boolean isKeyClassNeeded() {
		return primary.size() > 1;
	}

	/**
	 * Safe to call `primary.get(0)` because construction guarantees at least one key column.
	 */
	public String getKeyClasss() {
		if (isKeyClassNeeded())
			return entityName + "Key";
		else
			return primary.get(0).getJavaSimpleTypeName();
	}

	public String generateMainClassJavaCode() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		// PACKAGE
		pw.println("package " + packageName + ";");

		// IMPORTS
		formatMainClassImports(pw);

		// CLASS SPEC
		String ext = "";
		// History takes precedence, so a configured `superClass` is ignored when history is on.
		if (history)
			ext = " extends AbstractExpire";
		else if (superClass != null)
			ext = " extends " + superClass;

		pw.println("/** Clase que implementa la entidad de la tabla " + table + " */");
		pw.println("@Data");
		pw.println("@Entity(name = \"" + entityName + "\")");
		pw.println("@Table(name = \"" + table + "\")");
		pw.println("public class " + entityName + ext
				+ " implements Serializable, TransportBean, Cloneable"
				+ (interfaces == null ? "" : (", " + interfaces)) + " {");
		pw.println();
		// FIELDS
		generateBasicFields(pw);
		// Key columns live only in `pk`, because `generateMainClassProperties` emits just
		// `columns` and `master`.
		generateMainClassPKData(pw);
		generateMainClassProperties(pw);
		// METHODS
		generateMainClassConstructor(pw);
		generateMainClassCloneable(pw);
		generateCreateInstance(pw);
		if (history)
			generateMainClassHistoryGetId(pw);
		// END METHODS

		pw.println("}");
		pw.println();

		String data = sw.toString();
		pw.close();
		return data;
	}

	public String getKeyClassData() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		// PACKAGE
		pw.println("package " + packageName + ";");

		// IMPORTS
		formatKeyClassImports(pw);

		// CLASS SPEC
		pw.println("/** Clase que hace referencia a la Clave Primaria de " + table + " */");
		pw.println("@Data");
		pw.println("@Embeddable");
		// With history the key class also extends `AbstractExpire` and implements `ManejaHistory`,
		// matching the imports added in `formatKeyClassImports`.
		pw.println("public class " + entityName + "Key" + (history ? " extends AbstractExpire" : "")
				+ " implements Serializable, Cloneable"
				+ (history ? ", ManejaHistory" : "") + " {");
		pw.println();
		// FIELDS
		generateBasicFields(pw);
		generateKeyClassProperties(pw);
		// METHODS
		generateKeyClassConstructor(pw);
		generateKeyClassClone(pw);
		if (history)
			generateKeyClassHistoryGetId(pw);
		// END METHODS

		pw.println("}");
		pw.println();

		String data = sw.toString();
		pw.close();
		return data;
	}

	/**
	 * The `TreeSet` removes duplicate imports that several columns request and sorts them
	 * alphabetically.
	 */
	private void formatMainClassImports(PrintWriter pw) {
		// IMPORTS
		Set<String> imports = new TreeSet<>();

		imports.add("java.io.Serializable");
		imports.add("javax.persistence.*");
		imports.add("lombok.Data");
		imports.add("com.torravio.common.TransportBean");

		if (history)
			imports.add("com.torravio.common.hb.AbstractExpire");

		for (RelationshipMapper col : master) {
			imports.addAll(col.getImports());
		}

		for (ColumnMapper col : columns) {
			imports.addAll(col.getImports());
		}

		pw.println();
		for (String imp : imports) {
			pw.println("import " + imp + ";");
		}
		pw.println();
	}

	private void formatKeyClassImports(PrintWriter pw) {
		// IMPORTS
		Set<String> imports = new TreeSet<>();

		imports.add("java.io.Serializable");
		imports.add("javax.persistence.*");
		imports.add("lombok.Data");

		if (history) {
			imports.add("com.torravio.common.hb.AbstractExpire");
			imports.add("com.torravio.common.hb.ManejaHistory");
		}

		// Only key columns contribute imports here, since the key class holds no other fields.
		for (ColumnMapper col : primary) {
			imports.addAll(col.getImports());
		}
		pw.println();
		for (String imp : imports) {
			pw.println("import " + imp + ";");
		}
		pw.println();
	}

	private void generateBasicFields(PrintWriter pw) {
		pw.println("  private static final long serialVersionUID = 2L;");
		pw.println();
		pw.println("  /** Nombre de la Tabla: " + table + " */");
		pw.println("  public static final String TABLE_NAME = \"" + table + "\";");
		pw.println();
	}

	private void generateMainClassPKData(PrintWriter pw) {
		pw.println("  /**");
		pw.println("   * Clave primaria de la Entidad " + entityName);
		pw.println("   */");
		// A composite key becomes an `@EmbeddedId` of type `<entityName>Key`; a single key column
		// is mapped directly, with its column name upper-cased.
		if (isKeyClassNeeded()) {
			pw.println("  @EmbeddedId");
			pw.println("  private " + getKeyClasss() + " pk;");
		} else {
			ColumnMapper column = primary.get(0);
			pw.println("  @Id");
			pw.println("  @Column(name = \"" + column.getColumnName().toUpperCase() + "\")");
			pw.println("  private " + column.getJavaSimpleTypeName() + " pk;");
		}
		pw.println();
	}

	private void generateMainClassConstructor(PrintWriter pw) {
		pw.println("  /** Contructor por defecto */");
		pw.println("  public " + entityName + "() {}");
		pw.println();
		pw.println("  /**");
		pw.println("   * Contructor de " + entityName);
		pw.println("   *");
		pw.println("   * @param pPk Clave Primaria del entity");
		// The key always comes first, so each later parameter is prefixed with a comma. For
		// example, entity `Foo` with a two-column key and one other non-null column gives `FooKey
		// pPk,` followed by that column's parameter.
		String parameters = getKeyClasss() + " pPk";
		for (ColumnMapper mc : notNullable) {
			if (mc.isPk()) {
				continue;
			}
			// The Javadoc @param line is printed before the empty-parameter check, so a column
			// with no parameter still gets one.
			mc.generateJavaDocParam(pw);
			String par = mc.generateParameter();
			if (par.compareTo("") == 0) {
				continue;
			}
			parameters += "," + par;
		}
		pw.println("   */");
		pw.println("  public " + entityName + "(" + parameters + ") {");
		pw.println("    this.pk = pPk;");
		for (ColumnMapper mc : notNullable) {
			if (mc.isPk()) {
				continue;
			}
			mc.generateFieldAssign(pw);
		}
		pw.println("  }");
		pw.println();
	}

	private void generateKeyClassConstructor(PrintWriter pw) {
		pw.println("  /** Contructor por defecto */");
		pw.println("  public " + entityName + "Key() {}");
		pw.println();
		pw.println("  /**");
		pw.println("   * Contructor de " + entityName + "Key");
		pw.println("   *");
		String parameters = "";
		// No leading parameter here, so `first` suppresses the comma before the first key column.
		boolean first = true;
		for (ColumnMapper mc : primary) {
			mc.generateJavaDocParam(pw);
			String par = mc.generateParameter();
			if (par.compareTo("") == 0) {
				continue;
			}
			parameters += ((first) ? "" : ",") + par;
			first = false;
		}
		pw.println("   */");
		pw.println("  public " + entityName + "Key(" + parameters + "){");
		for (ColumnMapper mc : primary) {
			mc.generateFieldAssign(pw);
		}
		pw.println("  }");
		pw.println();
	}

	private void generateMainClassProperties(PrintWriter pw) {
		for (ColumnMapper col : columns) {
			pw.println(col.generateField());
		}
		for (RelationshipMapper md : master) {
			pw.println(md.generateField());
		}
	}

	private void generateKeyClassProperties(PrintWriter pw) {
		for (ColumnMapper col : primary) {
			pw.println(col.generateField());
			String ucName = col.getColumnName().toUpperCase();
			// Adds a constant per key column whose name and value are the upper-cased column name,
			// e.g. column `id` gives `PK_ID = "ID"`.
			pw.println("  public static final String PK_" + ucName + " = \"" + ucName + "\";");
			pw.println();
		}
	}

	private void generateMainClassCloneable(PrintWriter pw) {
		pw.println("  public Object cloneMe() {");
		pw.println("    try {");
		pw.println("      " + entityName + " clone = (" + entityName + ") this.clone();");
		// `clone()` is shallow, so a composite key is cloned as well to keep the copy from sharing
		// the original key object.
		if (isKeyClassNeeded())
			pw.println("      clone.setPk((" + entityName + "Key) this.pk.cloneMe());");
		pw.println("      return clone;");
		pw.println("    } catch(CloneNotSupportedException e) {");
		pw.println("      throw new Error(e);");
		pw.println("    }");
		pw.println("  }");
		pw.println();
	}

	private void generateKeyClassClone(PrintWriter pw) {
		pw.println("  public Object cloneMe() {");
		pw.println("    try {");
		pw.println("      return this.clone();");
		pw.println("    } catch(CloneNotSupportedException e) {");
		pw.println("      throw new Error(e);");
		pw.println("    }");
		pw.println("  }");
		pw.println();
	}

	private void generateMainClassHistoryGetId(PrintWriter pw) {
		pw.println("  public Object getId() {");
		pw.println("    return this.pk;");
		pw.println("  }");
		pw.println();
	}

	private void generateKeyClassHistoryGetId(PrintWriter pw) {
		pw.println("  public Object getId() {");
		pw.println("    return null;");
		pw.println("  }");
		pw.println();
	}

	private void generateCreateInstance(PrintWriter pw) {
		pw.println("  /**");
		pw.println("   * Implementación de la creación de un bean en blanco del tipo " + entityName);
		pw.println("   */");
		pw.println("  public Object createInstance() {");
		pw.println("    " + entityName + " instance = new " + entityName + "();    ");
		// With a composite key the blank instance gets an empty key object so `pk` is not null.
		if (isKeyClassNeeded())
			pw.println("    instance.setPk(new " + entityName + "Key());");
		pw.println("    return instance;");
		pw.println("  }");
		pw.println();
	}

	private void findColumns() {
		String sql;
		columns.clear();
		primary.clear();
		notNullable.clear();

		// Tables whose name starts with "V" are described from `tcamposconsultablesid` instead of
		// the data dictionary. In that query FK is the constant '1', so every such column is
		// marked as a foreign key, and `mandatorio` '1' maps to NULLABLE 'N'.
		if (table.startsWith("V"))
			sql = "select t.campobase NAME, "
					+ "  t.tipodatobase TYPE, "
					+ "  t.longitud LENGTH, "
					+ "  t.longitud PRECISION, "
					+ "  t.decimales SCALE, "
					+ "  decode(t.mandatorio,'1','N','Y') NULLABLE, "
					+ "  ' ' COMMENTS, "
					+ "  t.PRIMARYKEY PK, "
					+ "'1' FK"
					+ " from tcamposconsultablesid t "
					+ "where t.tablabase=?";
		else
			sql = "select t.COLUMN_NAME NAME, " +
					"      t.DATA_TYPE TYPE, " +
					"      nvl(t.DATA_PRECISION ,t.DATA_LENGTH) LENGTH, " +
					"      t.DATA_PRECISION PRECISION, " +
					"      t.DATA_SCALE SCALE, " +
					"      t.NULLABLE NULLABLE, " +
					"      c.comments COMMENTS, " +
					"      nvl((select c2.position " +
					"         from user_constraints c1, user_cons_columns c2 " +
					"        where c1.table_name = t.TABLE_NAME and c1.constraint_type = 'P' and " +
					"              c2.constraint_name = c1.constraint_name and " +
					"              c1.table_name = c2.table_name and " +
					"              c2.column_name = c.column_name),isPk(t.TABLE_NAME,t.COLUMN_NAME)) PK, " +
					"      (select '1' " +
					"         from user_constraints c1, user_cons_columns c2 " +
					"        where c1.table_name = t.TABLE_NAME and c1.constraint_type = 'R' and " +
					"              c2.constraint_name = c1.constraint_name and " +
					"              c1.table_name = c2.table_name and " +
					"              c2.column_name = c.column_name and rownum<2) FK " +
					" from user_tab_columns t, user_col_comments c where t.TABLE_NAME = ? and t.TABLE_NAME = c.table_name and " +
					"      t.COLUMN_NAME = c.column_name order by PK,t.column_id";

		// In the dictionary query PK is the column's position in the primary key constraint,
		// falling back to `isPk`. Rows are ordered by that value, then by column_id.
		ColumnMapper mc;
		PreparedStatement pst = null;
		ResultSet rst = null;
		try {
			pst = connection.prepareStatement(sql);
			pst.setString(1, table);
			rst = pst.executeQuery();
			while (rst.next()) {
				mc = resultSetToMapperColumn(rst);
				// Key columns were already forced non-nullable, so every key column also lands in
				// `notNullable`.
				if (!mc.isNullable()) {
					notNullable.add(mc);
				}
				if (mc.isPk())
					primary.add(mc);
				else
					columns.add(mc);
			}
			// With no key column, any rows at all mean the table exists but lacks a primary key;
			// zero rows means the table was not found.
			if (primary.size() < 1) {
				if (columns.size() > 0)
					throw new Error("LA TABLA " + table + " NO TIENE CLAVE PRIMARIA");
				else
					throw new Error("LA TABLA " + table + " NO EXISTE");
			}
		} catch (Exception e) {
			// `Error` is not an `Exception`, so the two errors thrown above pass through this
			// catch unwrapped.
			throw new Error(e);
		} finally {
			// The result set is closed before its statement; close failures are only logged, so
			// they never hide the original error.
			try {
				if (rst != null)
					rst.close();
				if (pst != null)
					pst.close();
			} catch (Exception e) {
				log.error("", e);
			}
		}
	}

	private void prepareEntity(String name) {
		master.clear();
		String ejbql = "from Entity p where p.pk.tname=:tname";
		try {
			// `getSingleResult` throws `NoResultException` when no row matches, which is caught
			// below and leaves `entity` null.
			entity = em.createQuery(ejbql, Entity.class).setParameter("tname", table).getSingleResult();
		} catch (NoResultException e) {
			// A table with no Entity row takes the fallback name and package below.
			entity = null;
		}
		if (entity != null) {
			optimistic = entity.getOptimisticLocking().equals("1");
			createReferences = entity.getCreateReferences().equals("1");
			try {
				history = entity.getHistory().equals("1");
			} catch (NullPointerException e) {
				history = false;
			}
			entityName = entity.getPk().getEntity();
			packageName = entity.getPk().getPac();
			superClass = entity.getJavaExtends();
			interfaces = entity.getJavaImplements();
		}
		// Without a configured name, the first letter is upper-cased and the rest lower-cased,
		// e.g. "cLIENTE" becomes "Cliente".
		if (entityName == null) {
			entityName = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
		}
		if (packageName == null) {
			// The fallback package is characters 2 to 5 of the table name, lower-cased. For
			// example, "TABCDEF" gives "abcd", and the table name must be at least 5 characters
			// long.
			packageName = table.substring(1, 5).toLowerCase();
		}
		packageName = basePackageName + "." + packageName;
	}

	private void findMasterDetailReferences() {
		master.clear();
		// Finds constraints `d` that reference this table's primary key `c`, joined with `tcampos`
		// rows flagged `make = '1'`. The third column reshapes `refe`: characters 2–5 in lower
		// case, a dot, character 6 in upper case, then the rest in lower case, e.g. "TABCDEFGH"
		// becomes "abcd.Efgh".
		String sql = "select d.constraint_name,"
				+ "        f.detail,"
				+ "        substr(lower(f.refe), 2, 4) || '.' ||"
				+ "        substr(upper(f.refe), 6, 1) ||"
				+ "        substr(lower(f.refe), 7, length(f.refe))"
				+ "   from user_constraints c, user_constraints d, tcampos f "
				+ " where c.table_name = ? "
				+ "   and c.constraint_type = 'P' "
				+ "   and c.constraint_name = d.r_constraint_name "
				+ "   and f.fk = d.constraint_name "
				+ "   and f.make = '1'";

		PreparedStatement pst = null;
		ResultSet rst = null;
		try {
			pst = connection.prepareStatement(sql);
			pst.setString(1, table);
			rst = pst.executeQuery();
			while (rst.next()) {
				master.add(new RelationshipMapper(
						rst.getString(1),
						rst.getString(2),
						rst.getString(3),
						this));
			}
		} catch (Exception e) {
			throw new Error(e);
		} finally {
			try {
				if (rst != null)
					rst.close();
				if (pst != null)
					pst.close();
			} catch (Exception e) {
				log.error("", e);
			}
		}
	}

	private ColumnMapper resultSetToMapperColumn(ResultSet pRst) throws Exception {
		ColumnMapper column = new ColumnMapper(
				pRst.getString("COMMENTS"),
				pRst.getInt("LENGTH"),
				pRst.getString("NAME"),
				pRst.getString("NULLABLE").equals("Y"),
				pRst.getString("TYPE"),
				this);
		column.setPrecision(pRst.getInt("PRECISION"));
		column.setScale(pRst.getInt("SCALE"));
		// JDBC `getInt` returns 0 for SQL NULL, so a non-key or non-foreign-key column reads as 0
		// here.
		int pk = pRst.getInt("PK");
		int fk = pRst.getInt("FK");
		if (pk != 0) {
			column.setPk(true);
			column.setNullable(false);
			// The key position is kept as `pkOrder`, and a key column is always treated as
			// non-nullable, whatever the NULLABLE column said.
			column.setPkOrder(pk);
		}
		if (fk != 0) {
			column.setFk(true);
		}
		return column;
	}
}
