/*
 * Builds and runs SQL against the table that a BaseCollection describes, and turns result rows
 * into BaseEntity objects through the subclass's mapResultSet. Update, delete and the filtered
 * selects build their statements from the keys of an entity's value map. Each non-null value
 * becomes "column = ?" and is then bound by the subclass's bindParameters in the same order, while
 * a null value becomes "is null" and binds nothing. Subclasses supply vendor-specific binding, row
 * mapping, saving and type numbering. The statement-building methods call freeTemporaryLobs after
 * closing their statement so a subclass can release what binding created.
 */
package campus.tool.db;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Convenience operations for working with a particular database.
 */
public abstract class DatabaseOperations
{
    private Logger logger = Logger.getLogger(DatabaseOperations.class);
    protected final String ORACLE_SUFFIX = "oracle";
    protected final String MSSQL_SUFFIX = "mssql";

    /**
     * Vendor-specific binding of a single value at the given parameter index, using a type code.
     */
    protected abstract void bindInputParameter( PreparedStatement ps, int index, int type, Object value )
            throws SQLException;

    /**
     * Binds the values of obj for each name in names, in list order. startAt counts the
     * placeholders already filled, so update passes the number of set columns when it binds its
     * where clause.
     */
    protected abstract void bindParameters( BaseCollection p, BaseEntity obj, ArrayList<String> names,
                                            PreparedStatement ps, int startAt ) throws SQLException;

    /**
     * Builds one entity from the current row without moving the cursor, because callers drive
     * rs.next() themselves and the multi-collection mapQuery maps the same row once per
     * collection.
     */
    public abstract BaseEntity mapResultSet( ResultSet rs, BaseCollection p ) throws SQLException;

    public abstract Object save( BaseCollection model, BaseEntity be, Connection con ) throws SQLException, IOException;
    public abstract void bindResourceParams( PreparedStatement ps, ArrayList<Parameter> params, Connection con ) throws SQLException, IOException;
    public abstract void bindResourceCallParams( CallableStatement cs, ArrayList<Parameter> resourceParams, Connection con ) throws SQLException, IOException;
    /**
     * Translates a generic column type into the driver's own type number for this database.
     */
    protected abstract int mapToSpecificTypeNumber(Column.GenericTypes type);
    public abstract void mapAndSetCallOutParam(CallableStatement ps, Parameter p) throws SQLException;

    /**
     * Frees what binding made on the database for statements that have run: Oracle's temporary
     * LOBs. Nothing here.
     */
    public void freeTemporaryLobs() throws SQLException
    {
    }

    /**
     * Runs q exactly as given on a plain Statement and returns one entity per row, or an empty
     * list when there are no rows.
     */
    public ArrayList<BaseEntity> mapQuery( String q, BaseCollection p, Connection con ) throws SQLException
    {
        ArrayList<BaseEntity> result = new ArrayList<BaseEntity>();
        Statement st = con.createStatement();
        ResultSet rs = null;
        try
        {
            rs = st.executeQuery( q );
            while( rs.next() )
                result.add( mapResultSet( rs, p ) );
        }
        finally
        {
            // If executeQuery threw, rs is still null, so its close fails. That failure is
            // swallowed, like any close error, and the original SQLException propagates.
            try
            {
                rs.close();
            }
            catch( Exception ignore )
            {
            }
            try
            {
                st.close();
            }
            catch( Exception ignore )
            {
            }
        }
        return result;
    }

    /**
     * Unlike the string overload, this one leaves the result set and ps open, and con is not used.
     * The caller owns ps, and closing ps also closes the result set.
     */
    public ArrayList<BaseEntity> mapQuery(PreparedStatement ps, BaseCollection p, Connection con) throws SQLException {
        logger.debug("Mapping query...");
        ArrayList<BaseEntity> result = new ArrayList<BaseEntity>();
        ResultSet rs = ps.executeQuery();
        logger.debug("After ps execution...");
        while (rs.next())
            result.add(mapResultSet(rs, p));
        return result;
    }

    /**
     * Each row is mapped once per collection, in the order of p, giving an array of p.length
     * entities per row. For example, with two collections every row yields [entity of p[0], entity
     * of p[1]]. An empty p yields an empty array for each row.
     */
    public ArrayList<BaseEntity[]> mapQuery( String q, BaseCollection[] p, Connection con ) throws SQLException
    {
        ArrayList<BaseEntity[]> result = new ArrayList<BaseEntity[]>();
        Statement st = con.createStatement();
        ResultSet rs = null;
        try
        {
            rs = st.executeQuery( q );
            while( rs.next() )
            {
                ArrayList<BaseEntity> rowResult = new ArrayList<BaseEntity>();
                for( int i = 0; i < p.length; i++ )
                    rowResult.add( mapResultSet( rs, p[i] ) );
                result.add( rowResult.toArray( new BaseEntity[rowResult.size()] ) );
            }
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch( Exception ignore )
            {
            }
            try
            {
                st.close();
            }
            catch( Exception ignore )
            {
            }
        }
        return result;
    }

    protected ArrayList<BaseEntity> select( String q, BaseCollection p, Connection con )
            throws SQLException
    {
        return mapQuery( q, p, con );
    }

    public ArrayList<BaseEntity[]> select( String q, BaseCollection[] p, Connection con )
            throws SQLException
    {
        return mapQuery( q, p, con );
    }

    /**
     * For example, be values {name, age} and where values {id=5, deleted=null} give "update T set
     * name = ?, age = ? where id = ? and deleted is null". name and age fill placeholders 1 and 2,
     * and id fills placeholder 3. An empty where entity adds no where clause, so the update
     * touches every row of the table.
     */
    protected void update( BaseCollection p, BaseEntity be, BaseEntity where, Connection con )
            throws SQLException
    {
        StringBuffer stQuery = new StringBuffer();
        stQuery.append( "update " );
        stQuery.append( p.getTableName() );
        boolean first = true;
        // Records the keys in the order the map yields them, so binding follows the same order as
        // the placeholders whatever ordering the map uses.
        ArrayList<String> upNames = new ArrayList<String>();
        for( String key : be.getValues().keySet() )
        {
            stQuery.append(
                    first ?
                    " set " :
                    ", " );
            stQuery.append( key );
            stQuery.append( " = ?" );
            upNames.add( key );
            first = false;
        }

        first = true;
        ArrayList<String> whereNames = new ArrayList<String>();
        for( String key : where.getValues().keySet() )
        {
            stQuery.append(
                    first ?
                    " where " :
                    " and " );
            stQuery.append( key );
            // A null value is compared with "is null" and left out of whereNames, because "= ?"
            // bound to null never matches in SQL.
            if( where.get( key.toString() ) == null )
                stQuery.append( " is null" );
            else
            {
                stQuery.append( " = ?" );
                whereNames.add( key );
            }
            first = false;
        }
        PreparedStatement ps = con.prepareStatement( stQuery.toString() );
        try
        {
            bindParameters( p, be, upNames, ps, 0 );
            // Where-clause values start after the set values. With two set columns, the first
            // where value goes into placeholder 3.
            bindParameters( p, where, whereNames, ps, upNames.size() );
            ps.executeUpdate();
        }
        finally
        {
            ps.close();
            // Runs after the statement is closed, even when binding or execution failed.
            freeTemporaryLobs();
        }
    }

    /**
     * Uses the same where-building rules as update. An entity with no values produces a bare
     * "delete from" that removes every row.
     */
    protected void delete( BaseCollection p, BaseEntity where, Connection con )
            throws SQLException
    {
        StringBuffer stQuery = new StringBuffer();
        stQuery.append( "delete from " );
        stQuery.append( p.getTableName() );
        boolean first = true;
        ArrayList<String> names = new ArrayList<String>();
        for( String key : where.getValues().keySet() )
        {
            stQuery.append(
                    first ?
                    " where " :
                    " and " );
            stQuery.append( key );
            if( where.get( key.toString() ) == null )
                stQuery.append( " is null" );
            else
            {
                stQuery.append( " = ?" );
                names.add( key );
            }
            first = false;
        }
        PreparedStatement ps = con.prepareStatement( stQuery.toString() );
        try
        {
            bindParameters( p, where, names, ps, 0 );
            ps.executeUpdate();
        }
        finally
        {
            ps.close();
            freeTemporaryLobs();
        }
    }

    /**
     * orderBy is appended as raw text after the where clause, not bound, so it must be a valid
     * column list for this table.
     */
    protected ArrayList<BaseEntity> select( BaseCollection p, BaseEntity where, String orderBy,
                                            Connection con ) throws SQLException
    {
        StringBuffer stQuery = new StringBuffer();
        stQuery.append( "select * from " );
        stQuery.append( p.getTableName() );
        boolean first = true;
        ArrayList<String> names = new ArrayList<String>();
        for( String key : where.getValues().keySet() )
        {
            stQuery.append(
                    first ?
                    " where " :
                    " and " );
            stQuery.append( key );
            if( null == where.get( key.toString() ) )
            {
                stQuery.append( " is null" );
            }
            else
            {
                stQuery.append( " = ?" );
                names.add( key );
            }
            first = false;
        }
        stQuery.append( " order by " + orderBy );
        PreparedStatement ps = con.prepareStatement( stQuery.toString() );
        try
        {
            bindParameters( p, where, names, ps, 0 );
            ResultSet rs = ps.executeQuery();
            ArrayList<BaseEntity> result = new ArrayList<BaseEntity>();
            while( rs.next() )
                result.add( mapResultSet( rs, p ) );
            // The result set is closed before the list is returned. On failure, closing ps in the
            // finally block covers it.
            rs.close();
            return result;
        }
        finally
        {
            // Closing the statement closes its result set too, also when mapping fails.
            ps.close();
            freeTemporaryLobs();
        }
    }

    /**
     * Same query as the ordered overload but without an order by, so row order is whatever the
     * database returns.
     */
    protected ArrayList<BaseEntity> select( BaseCollection p, BaseEntity where, Connection con ) throws SQLException
    {
        StringBuffer stQuery = new StringBuffer();
        stQuery.append( "select * from " );
        stQuery.append( p.getTableName() );
        boolean first = true;
        ArrayList<String> names = new ArrayList<String>();
        for( String key : where.getValues().keySet() )
        {
            stQuery.append(
                    first ?
                    " where " :
                    " and " );
            stQuery.append( key );
            if( null == where.get( key.toString() ) )
            {
                stQuery.append( " is null" );
            }
            else
            {
                stQuery.append( " = ?" );
                names.add( key );
            }
            first = false;
        }
        PreparedStatement ps = con.prepareStatement( stQuery.toString() );
        try
        {
            bindParameters( p, where, names, ps, 0 );
            ResultSet rs = ps.executeQuery();
            ArrayList<BaseEntity> result = new ArrayList<BaseEntity>();
            while( rs.next() )
                result.add( mapResultSet( rs, p ) );
            rs.close();
            return result;
        }
        finally
        {
            // Closing the statement closes its result set too, also when mapping fails.
            ps.close();
            freeTemporaryLobs();
        }
    }

    /**
     * Runs through the raw-string mapQuery with no binding and no freeTemporaryLobs call.
     */
    protected ArrayList<BaseEntity> selectAll( BaseCollection p, Connection con ) throws SQLException
    {
        return select( "select * from " + p.getTableName(), p, con );
    }

    protected ArrayList<BaseEntity> selectAll( BaseCollection p, String orderBy, Connection con )
            throws SQLException
    {
        return select( "select * from " + p.getTableName() + " order by " + orderBy, p, con );
    }

    /**
     * Filters on the first primary-key column only and binds the key with setObject, not the
     * subclass binding. Returns the first matching row, or null when none match.
     */
    protected BaseEntity selectByPrimaryKey( BaseCollection p, Object pmKeyVal, Connection con ) throws SQLException
    {
        BaseEntity result = null;
        StringBuffer stQuery = new StringBuffer();
        stQuery.append( "select * from " );
        stQuery.append( p.getTableName() );
        stQuery.append( " where " );
        stQuery.append( getPkName( p.getColumns() ) );
        stQuery.append( " = ?" );
        PreparedStatement ps = con.prepareStatement( stQuery.toString() );
        try
        {
            ps.setObject( 1, pmKeyVal );
            ResultSet rs = ps.executeQuery();
            if( rs.next() )
                result = mapResultSet( rs, p );
            else
                result = null;
            rs.close();
        }
        finally
        {
            ps.close();
        }
        return result;
    }

    /**
     * Returns the name of the first column flagged as primary key, or null if none is flagged. For
     * a composite key only the first key column is used.
     */
    private String getPkName( Column[] c )
    {
        for( int i = 0; i < c.length; i++ )
            if( c[i].isPrimaryKey() )
                return c[i].getName();
        return null;
    }

    /**
     * Runs any SQL text and discards any result. The statement is closed even when execution
     * fails.
     */
    public void execute( String query, Connection con )
        throws SQLException
    {
        Statement st = con.createStatement();
        try
        {
            st.execute( query );
        }
        finally
        {
            st.close();
        }
    }

    /**
     * Like selectByPrimaryKey, matches only the first column flagged as primary key and binds the
     * key value at placeholder 1 with setObject.
     */
    protected void deleteByPrimaryKey( BaseCollection collection, Object primaryKey,
                                       Connection connection )
            throws SQLException
    {
        StringBuffer q = new StringBuffer();
        q.append( "delete from " );
        q.append( collection.getTableName() );
        for( int i = 0; i < collection.getColumns().length; i++ )
            if( collection.getColumns()[i].isPrimaryKey() )
            {
                q.append( " where " );
                q.append( collection.getColumns()[i].getName() );
                q.append( " = ?" );
                break;
            }
        PreparedStatement ps = connection.prepareStatement( q.toString() );
        try
        {
            ps.setObject( 1, primaryKey );
            ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * Matches names case-insensitively and tolerates a null column array, returning null when
     * nothing matches.
     */
    protected static Column getColumn( BaseCollection instance, String columnName )
    {
        Column[] cols = instance.getColumns();
        for( int i = 0; cols != null && i < cols.length; i++ )
            if( cols[i].getName().equalsIgnoreCase( columnName ) )
                return cols[i];
        return null;
    }

    /**
     * Unlike getColumn, matches names case-sensitively and expects c to be non-null.
     */
    protected Column getColumnForName( Column[] c, String name )
    {
        for( int i = 0; i < c.length; i++ )
            if( c[i].getName().equals( name ) )
                return c[i];
        return null;
    }

}
