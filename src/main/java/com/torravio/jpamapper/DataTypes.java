/*
 * Maps each non-numeric SQL type name to a Java type: the qualified name drives imports and the
 * simple name drives declarations. Lookup is by valueOf, so a column type must match a constant
 * exactly.
 */
package com.torravio.jpamapper;

public enum DataTypes
{

    VARCHAR2("java.lang.String", "String"),
    CHAR("java.lang.String", "String"),
    DATE("java.sql.Date", "Date"),
    TIMESTAMP("java.sql.Timestamp", "Timestamp"),
    CLOB("java.sql.Clob", "Clob"),
    BLOB("java.sql.Blob", "Blob");

    private String complete;

    private String single;

    private DataTypes(String pComplete, String pSingle)
    {
        this.complete = pComplete;
        this.single = pSingle;
    }

    public String getComplete()
    {
        return complete;
    }

    public String getSingle()
    {
        return single;
    }

}
