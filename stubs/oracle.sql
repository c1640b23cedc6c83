-- Oracle stand-in, not Oracle: on H2 in Oracle mode (MODE=Oracle), presents H2's INFORMATION_SCHEMA,
-- for the current schema, as the Oracle dictionary views that the mappers query, with Oracle's
-- names and values, and defines the function isPk that the column query falls back on.

create or replace view user_tab_columns as
select table_name, column_name, oracle_type data_type,
       case when oracle_type = 'NUMBER' then 22
            when oracle_type = 'DATE' then 7
            when oracle_type like 'TIMESTAMP%' then 11
            when oracle_type in ('CLOB', 'BLOB') then 4000
            else character_maximum_length end data_length,
       case when data_type = 'NUMERIC' then numeric_precision end data_precision,
       case when oracle_type = 'NUMBER' and data_type <> 'DECFLOAT' then numeric_scale end data_scale,
       case is_nullable when 'YES' then 'Y' else 'N' end nullable,
       ordinal_position column_id
  from (select c.*,
               case when c.data_type = 'CHARACTER VARYING' then 'VARCHAR2'
                    when c.data_type = 'CHARACTER' then 'CHAR'
                    when c.data_type in ('NUMERIC', 'DECFLOAT', 'INTEGER', 'BIGINT', 'SMALLINT', 'TINYINT') then 'NUMBER'
                    when c.data_type = 'TIMESTAMP' and c.datetime_precision = 0 then 'DATE'
                    when c.data_type = 'TIMESTAMP' then 'TIMESTAMP(' || c.datetime_precision || ')'
                    when c.data_type = 'CHARACTER LARGE OBJECT' then 'CLOB'
                    when c.data_type = 'BINARY LARGE OBJECT' then 'BLOB'
                    else c.data_type end oracle_type
          from information_schema.columns c
         where c.table_schema = current_schema) t;

create or replace view user_col_comments as
select table_name, column_name, remarks comments
  from information_schema.columns
 where table_schema = current_schema;

create or replace view user_constraints as
select tc.constraint_name,
       case tc.constraint_type when 'PRIMARY KEY' then 'P' when 'FOREIGN KEY' then 'R'
                               when 'UNIQUE' then 'U' else 'C' end constraint_type,
       tc.table_name, rc.unique_constraint_name r_constraint_name
  from information_schema.table_constraints tc
  left join information_schema.referential_constraints rc
    on rc.constraint_schema = tc.constraint_schema and rc.constraint_name = tc.constraint_name
 where tc.table_schema = current_schema;

create or replace view user_cons_columns as
select constraint_name, table_name, column_name, ordinal_position position
  from information_schema.key_column_usage
 where table_schema = current_schema;

-- The key position that tcamposconsultablesid.primarykey declares for the table and column, else 0.
create alias if not exists isPk as $$
int isPk(Connection conn, String table, String column) throws SQLException {
    try (PreparedStatement pst = conn.prepareStatement(
            "select primarykey from tcamposconsultablesid where tablabase = ? and campobase = ?")) {
        pst.setString(1, table);
        pst.setString(2, column);
        ResultSet rst = pst.executeQuery();
        return rst.next() ? rst.getInt(1) : 0;
    }
}
$$;
