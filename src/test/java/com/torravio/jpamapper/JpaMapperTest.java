/*
 * Runs JpaMapper and TableMapper end to end against fixture tables, writing into a JUnit temporary
 * directory and reading back the generated entity classes, key classes and text files. Most tests
 * go through process, which builds a JpaMapper over BASE and the given tables, points it at the
 * directory, runs it and returns one generated file. The assertions match exact substrings, so
 * spacing, "\n" line breaks and member order in the generators all matter. The failure test also
 * checks that a failing table leaves no file behind.
 */
package com.torravio.jpamapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torravio.jpamapper.model.Entity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs JpaMapper on the Oracle stand-in, with stubs/example.sql and src/test/resources/tables.sql. */
class JpaMapperTest
{

    /**
     * Base package of every mapper here; generated packages append a short folder to it, such as
     * ".vent" or ".imag".
     */
    private static final String BASE = "com.torravio.hb.persistence";

    /**
     * The file path is relative to dir and is read only after process has run; Files.readString
     * throws if the mapper did not write it.
     */
    private static String process(Path dir, String file, String... tables) throws IOException
    {
        final JpaMapper m = new JpaMapper(BASE, tables);
        m.setPath(dir.toString());
        m.process();
        return Files.readString(dir.resolve(file));
    }

    @Test
    void mainTablesWriteEntityAndKeyClass(@TempDir Path dir) throws IOException
    {
        final String java = "imagenes/src/main/java/com/torravio/hb/persistence/imag/";
        // Both tables run in one call, so EnesidKey, Enes and Enesid must all land in the same
        // "imag" folder.
        final String key = process(dir, java + "EnesidKey.java", "TIMAGENES", "TIMAGENESID");
        assertTrue(Files.exists(dir.resolve(java + "Enes.java")));
        assertTrue(Files.readString(dir.resolve(java + "Enesid.java")).contains("@EmbeddedId\n  private EnesidKey pk;"));
        assertTrue(key.contains("public class EnesidKey implements Serializable, Cloneable {"));
        assertTrue(key.contains("  public static final String PK_IDIOMA = \"IDIOMA\";"));
        // The key constructor takes the key columns in order, imagen then idioma.
        assertTrue(key.contains("public EnesidKey(Long imagen,String idioma){"));
    }

    @Test
    void oneColumnKeyFollowsTheFoldersAndTypes(@TempDir Path dir) throws IOException
    {
        // The folder and an empty Cliente.hbm.xml exist before the run, so the test can show that
        // process deletes the old mapping file and writes Cliente.jpa.txt beside it.
        final Path resources = dir.resolve("ventas/src/main/res/com/torravio/hb/persistence/vent");
        Files.createDirectories(resources);
        Files.writeString(resources.resolve("Cliente.hbm.xml"), "");
        final JpaMapper m = new JpaMapper(BASE, "TVENTCLIENTE");
        m.setPath(dir.toString());
        // With these two setters the Java goes under main/src and the text file under main/res, as
        // the two reads below show.
        m.setSoucePath("/src/");
        m.setXmlPath("/res/");
        m.process();
        assertFalse(Files.exists(resources.resolve("Cliente.hbm.xml")));
        assertEquals(BASE + ".vent.Cliente", Files.readString(resources.resolve("Cliente.jpa.txt")));
        final String java = Files.readString(dir.resolve("ventas/src/main/src/com/torravio/hb/persistence/vent/Cliente.java"));
        assertTrue(java.startsWith("package com.torravio.hb.persistence.vent;"));
        assertTrue(java.contains("public class Cliente extends Base implements Serializable, TransportBean, Cloneable, Marca {"));
        // A one-column key becomes a field named pk, typed by its column (here Integer) and mapped
        // to ID.
        assertTrue(java.contains("  @Id\n  @Column(name = \"ID\")\n  private Integer pk;"));
        assertTrue(java.contains("   * Nombre del cliente\n   */\n  @Column(name = \"NOMBRE\")\n  private String nombre;"));
        assertTrue(java.contains("import java.math.BigDecimal;") && java.contains("  private BigDecimal saldo;"));
        assertTrue(java.contains("  private Long codigo;"));
        assertTrue(java.contains("import java.sql.Date;") && java.contains("  private Date alta;"));
        assertTrue(java.contains("  @Version\n  @Column(name = \"VERSIONCONTROL\")\n  private Integer versioncontrol;"));
        // The key parameter is named pPk; the other parameters keep their field names.
        assertTrue(java.contains("public Cliente(Integer pPk,String nombre,Integer versioncontrol) {"));
        // A class with a one-column key gets no getId, unlike Pedido, whose key lives in
        // PedidoKey.
        assertFalse(java.contains("getId"));
    }

    @Test
    void historyExtendsAbstractExpireOverJavaExtends(@TempDir Path dir) throws IOException
    {
        final String java = "ventas/src/main/java/com/torravio/hb/persistence/vent/";
        final String main = process(dir, java + "Pedido.java", "TVENTPEDIDO");
        // The history flag makes both classes extend AbstractExpire, as the test name says, over
        // the table's javaExtends.
        assertTrue(main.contains("public class Pedido extends AbstractExpire implements Serializable, TransportBean, Cloneable {"));
        assertTrue(main.contains("import com.torravio.common.hb.AbstractExpire;"));
        assertTrue(main.contains("  public Object getId() {\n    return this.pk;"));
        final String key = Files.readString(dir.resolve(java + "PedidoKey.java"));
        assertTrue(key.contains("public class PedidoKey extends AbstractExpire implements Serializable, Cloneable, ManejaHistory {"));
        assertTrue(key.contains("import com.torravio.common.hb.ManejaHistory;"));
        // In the key class getId returns null, while the main class returns this.pk.
        assertTrue(key.contains("  public Object getId() {\n    return null;"));
    }

    @Test
    void createReferencesWritesReferenceFields(@TempDir Path dir) throws IOException
    {
        final String java = process(dir, "facturas/src/main/java/com/torravio/hb/persistence/fact/Factura.java", "TFACTFACTURA");
        // Each reference field is followed by its upper-case name constant, separated by a blank
        // line.
        assertTrue(java.contains("  private Cliente cliente;\n\n  public static final String CLIENTE = \"CLIENTE\";"));
        assertTrue(java.contains("import com.torravio.hb.persistence.vent.Cliente;"));
        assertTrue(java.contains("  private Serie serie;"));
        // Serie is not written with its package name, as fact.Serie is the entity's own package.
        assertFalse(java.contains("fact.Serie"));
        // Both cliente and titular point at Cliente, so one table can be referenced by two fields
        // of the same type.
        assertTrue(java.contains("public Factura(Integer pPk,Cliente cliente,Cliente titular) {"));
        assertTrue(java.contains("  private BigDecimal total;"));
    }

    @Test
    void columnsFromTcamposconsultablesid(@TempDir Path dir) throws IOException
    {
        final String java = "ventas/src/main/java/com/torravio/hb/persistence/vent/";
        // The view and the table run together; each gets its key column from
        // tcamposconsultablesid.
        final String resumen = process(dir, java + "Resumen.java", "VVENTRESUMEN", "TVENTSALDO");
        assertTrue(resumen.contains("  @Id\n  @Column(name = \"CLIENTE\")\n  private Integer pk;"));
        assertTrue(resumen.contains("  private BigDecimal total;"));
        // Only the mandatory columns are constructor parameters.
        assertTrue(resumen.contains("public Resumen(Integer pPk,Integer numero) {"));
        // A view has no key constraint: isPk gives its key from tcamposconsultablesid.
        final String saldo = Files.readString(dir.resolve(java + "Saldo.java"));
        assertTrue(saldo.contains("  @Id\n  @Column(name = \"CLIENTE\")\n  private Integer pk;"));
        assertTrue(saldo.contains("  private BigDecimal saldo;"));
    }

    @Test
    void listEntitiesByPrefixOrderedByProjectAndTable()
    {
        final JpaMapper m = new JpaMapper();
        // The "TVENT" prefix keeps three tables, returned in table-name order.
        assertEquals(Arrays.asList("TVENTCLIENTE", "TVENTPEDIDO", "TVENTSALDO"), tables(m.listEntities("TVENT")));
        final List<Entity> all = m.listEntities(null);
        // A null prefix applies no filter and returns all ten rows.
        assertEquals(10, all.size());
        final List<Entity> sorted = all.stream()
                .sorted(Comparator.comparing(Entity::getProject).thenComparing(e -> e.getPk().getTname()))
                .collect(Collectors.toList());
        // Comparing with a sorted copy shows listEntities already orders by project, then table
        // name.
        assertEquals(tables(sorted), tables(all));
        assertEquals("errores", all.get(0).getProject());
    }

    private static List<String> tables(List<Entity> entities)
    {
        // Reduces entities to table names so orders can be compared as plain string lists.
        return entities.stream().map(e -> e.getPk().getTname()).collect(Collectors.toList());
    }

    @Test
    void failingTablesWriteNoFiles(@TempDir Path dir) throws IOException
    {
        // The constructor fails at once with an Error whose message says why.
        assertTrue(assertThrows(Error.class, () -> new TableMapper("Sinclave", "TERRSINCLAVE", BASE)).getMessage()
                .contains("NO TIENE CLAVE PRIMARIA"));
        assertTrue(assertThrows(Error.class, () -> new TableMapper("Ausente", "TERRAUSENTE", BASE)).getMessage()
                .contains("NO EXISTE"));
        final JpaMapper m = new JpaMapper(BASE, "TERRSINCLAVE", "TERRAUSENTE");
        m.setPath(dir.toString());
        // These two tables make process end without throwing, and they write nothing.
        m.process();
        final JpaMapper binary = new JpaMapper(BASE, "TERRBINARIO");
        binary.setPath(dir.toString());
        // For this table process does throw, with an Error whose cause is the
        // IllegalArgumentException.
        assertTrue(assertThrows(Error.class, binary::process).getCause() instanceof IllegalArgumentException);
        try (Stream<Path> files = Files.walk(dir))
        {
            // Files.walk counts dir itself, so a count of one means nothing was written.
            assertEquals(1, files.count());
        }
    }

    @Test
    void tableWithoutEntityRowTakesNameAndPackageFromTable()
    {
        // With no Entity row, "INFILA" gives the name "Infila" and the package ends in ".errs".
        final TableMapper map = new TableMapper("INFILA", "TERRSINFILA", BASE);
        assertEquals("Infila", map.getEntityName());
        assertEquals(BASE + ".errs", map.getPackageName());
        assertTrue(map.generateMainClassJavaCode().contains("public class Infila implements Serializable"));
    }

    @Test
    void masterDetailListsMarkedDetails(@TempDir Path dir) throws IOException
    {
        final String cliente = process(dir, "ventas/src/main/java/com/torravio/hb/persistence/vent/Cliente.java", "TVENTCLIENTE", "TIMAGENES");
        // Cliente lists its Factura details as facturas, with a FACTURAS constant, and imports
        // both List and Factura.
        assertTrue(cliente.contains("  private List<Factura> facturas;\n\n  public static final String FACTURAS = \"FACTURAS\";"));
        assertTrue(cliente.contains("import java.util.List;"));
        assertTrue(cliente.contains("import com.torravio.hb.persistence.fact.Factura;"));
        // Pedido also belongs to Cliente but is not marked as a detail, so no list is written for
        // it.
        assertFalse(cliente.contains("pedidos"));
        // A detail in the master's own package is not imported.
        final String enes = Files.readString(dir.resolve("imagenes/src/main/java/com/torravio/hb/persistence/imag/Enes.java"));
        assertTrue(enes.contains("  private List<Enesid> idiomas;"));
        // Enesid is in Enes's own package "imag", so it is listed as idiomas without an import.
        assertFalse(enes.contains("import com.torravio.hb.persistence.imag.Enesid;"));
    }

}
