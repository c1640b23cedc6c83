/*
 * Drives source generation for a list of database tables, and also lists stored Entity records
 * through JPA. Each table name becomes a TableMapper. process asks each mapper for its entity
 * class and its optional key class. It writes them, plus a text file naming the entity class,
 * under path, the entity's project and the source or resource subpath. A thread-local
 * EntityManager from one shared factory serves queries, and close releases the calling thread's
 * manager when the work is done.
 */
package com.torravio.jpamapper;

import com.torravio.jpamapper.model.Entity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JpaMapper
{

    private static final Logger log = LoggerFactory.getLogger(JpaMapper.class);

    /**
     * Created once when the class loads, from the named persistence unit, and shared by every
     * thread.
     */
    private static final EntityManagerFactory EMF = Persistence.createEntityManagerFactory("com.torravio.jpamapper");

    /**
     * Each thread lazily gets its own EntityManager from the shared factory. close() closes only
     * the calling thread's manager and drops it, so the next call gets a new one.
     */
    private static final ThreadLocal<EntityManager> EM = new ThreadLocal<EntityManager>()
    {

        @Override
        protected EntityManager initialValue()
        {
            return EMF.createEntityManager();
        }

    };

    /**
     * Root under which each entity's project directory is placed.
     */
    private String path = "/home/user/src/project/modules/persistence";

    private String soucePath = "/java/";

    private String xmlPath = "/resources/";

    private final List<TableMapper> tables = new LinkedList<>();

    public static EntityManager getEntityManager()
    {
        return EM.get();
    }

    public static void main(String[] args)
    {
        try
        {
            final long start = System.currentTimeMillis();
            // Tables are given by their full upper-case names; each one gets its own TableMapper.
            final JpaMapper m = new JpaMapper("com.torravio.hb.persistence", "TIMAGENES", "TIMAGENESID");
            m.process();
            m.close();
            // Formats the elapsed milliseconds as minutes, seconds and milliseconds for the debug
            // log.
            final SimpleDateFormat sdf = new SimpleDateFormat("mm:ss.SSS");
            log.debug(sdf.format(new Date(System.currentTimeMillis() - start)));
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }

    }

    public JpaMapper()
    {

    }

    public JpaMapper(String pPackageBase, String... sTables)
    {
        setTables(sTables, pPackageBase);
    }

    public void setTables(String[] sTables, String pPackageBase)
    {
        // Clearing first makes this replace the table list rather than extend it.
        this.tables.clear();
        for (final String table : sTables)
        {
            addTable(table, pPackageBase);
        }
    }

    public void addTable(String table, String pPackageBase)
    {
        try
        {
            // The first argument is the name without its first five characters, e.g. TIMAGENES
            // gives ENES. A shorter name throws StringIndexOutOfBoundsException, which passes
            // through because only Error is caught.
            final TableMapper map = new TableMapper(table.substring(5), table.toUpperCase(), pPackageBase);
            this.tables.add(map);
        }
        catch (Error e)
        {
            log.error("", e);
        }
    }

    public void clear()
    {
        this.tables.clear();
    }

    public List<Entity> listEntities(String pCriteria)
    {
        final String jpql = "from Entity p where p.pk.tname like :criteria order by p.project, p.pk.tname";
        final TypedQuery<Entity> query = getEntityManager().createQuery(jpql, Entity.class);
        // Prefix match: a null or empty criteria becomes "%" and matches every entity name, while
        // "TIM" becomes "TIM%".
        query.setParameter("criteria", (pCriteria == null ? "" : pCriteria) + "%");
        return query.getResultList();
    }

    public void close()
    {
        getEntityManager().close();
        EM.remove();
    }

    public void process()
    {
        for (TableMapper tableMapper : this.tables)
        {
            try
            {
                // For project p and package a.b.c, with the default subpaths, sources go to
                // path/p/src/main/java/a/b/c and resources to path/p/src/main/resources/a/b/c.
                final String basePath = this.path + "/" + tableMapper.getEntity().getProject();
                final String packageName = tableMapper.getPackageName();
                final String packagePath = packageName.replaceAll("\\.", "/");
                final String resources = basePath + "/src/main" + this.xmlPath + packagePath;
                String java = basePath + "/src/main" + this.soucePath + packagePath;
                final String entityName = tableMapper.getEntityName();
                // The sources are generated before anything is written, so a table that fails
                // leaves no files.
                final String mainClass = tableMapper.generateMainClassJavaCode();
                final String keyClass = tableMapper.isKeyClassNeeded() ? tableMapper.getKeyClassData() : null;
                // Any old mapping XML for the entity is removed, and a .jpa.txt holding the
                // entity's qualified class name is written.
                delete(resources, entityName + ".hbm.xml");
                save(packageName + "." + entityName, resources, entityName + ".jpa.txt");
                save(mainClass, java, entityName + ".java");
                if (tableMapper.isKeyClassNeeded())
                {
                    save(keyClass, java, entityName + "Key.java");
                }
            }
            catch (Exception e)
            {
                log.error(tableMapper.getTable(), e);
                // Rethrowing as Error ends the loop, so tables after a failing one are not
                // processed, while files already written for earlier tables remain.
                throw new Error(e);
            }
        }
    }

    private void save(String pData, String parentPath, String fileName) throws IOException
    {
        final File parent = new File(parentPath);
        // Missing directories are created, and an existing file with the same name is overwritten.
        parent.mkdirs();
        final FileOutputStream fos = new FileOutputStream(new File(parent, fileName));
        fos.write(pData.getBytes("UTF-8"));
        fos.close();
    }

    private void delete(String parentPath, String fileName) throws IOException
    {
        final File parent = new File(parentPath);
        final File file = new File(parent, fileName);
        // A file that does not exist is simply skipped.
        if (file.exists())
            file.delete();
    }

    /**
     * @return the path
     */
    public String getPath()
    {
        return this.path;
    }

    /**
     * @param path
     *            the path to set
     */
    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * @return the soucePath
     */
    public String getSoucePath()
    {
        return this.soucePath;
    }

    /**
     * @param soucePath
     *            the soucePath to set
     */
    public void setSoucePath(String soucePath)
    {
        this.soucePath = soucePath;
    }

    /**
     * @return the xmlPath
     */
    public String getXmlPath()
    {
        return this.xmlPath;
    }

    /**
     * @param xmlPath
     *            the xmlPath to set
     */
    public void setXmlPath(String xmlPath)
    {
        this.xmlPath = xmlPath;
    }

}
