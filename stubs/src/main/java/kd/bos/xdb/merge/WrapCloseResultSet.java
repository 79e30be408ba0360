// Stand-in for the sharding engine's result-set wrapper: delegates every call, and on close runs a release action.
package kd.bos.xdb.merge;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

@SuppressWarnings("deprecation")
public class WrapCloseResultSet implements ResultSet {

    private final ResultSet rs;
    private final AutoCloseable onClose;
    private final Statement statement;
    private boolean closed;

    /**
     * @param closeStatement also close the result set's statement on close
     */
    public WrapCloseResultSet(ResultSet rs, AutoCloseable onClose, boolean closeStatement) throws SQLException {
        this.rs = rs;
        this.onClose = onClose;
        this.statement = closeStatement ? rs.getStatement() : null;
    }

    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            rs.close();
            if (statement != null) {
                statement.close();
            }
        } finally {
            if (onClose != null) {
                try {
                    onClose.close();
                } catch (SQLException | RuntimeException | Error e) {
                    throw e;
                } catch (Exception e) {
                    throw new SQLException(e.getMessage(), e);
                }
            }
        }
    }

    @Override public boolean absolute(int p0) throws SQLException { return rs.absolute(p0); }
    @Override public void afterLast() throws SQLException { rs.afterLast(); }
    @Override public void beforeFirst() throws SQLException { rs.beforeFirst(); }
    @Override public void cancelRowUpdates() throws SQLException { rs.cancelRowUpdates(); }
    @Override public void clearWarnings() throws SQLException { rs.clearWarnings(); }
    @Override public void deleteRow() throws SQLException { rs.deleteRow(); }
    @Override public int findColumn(String p0) throws SQLException { return rs.findColumn(p0); }
    @Override public boolean first() throws SQLException { return rs.first(); }
    @Override public Array getArray(String p0) throws SQLException { return rs.getArray(p0); }
    @Override public Array getArray(int p0) throws SQLException { return rs.getArray(p0); }
    @Override public InputStream getAsciiStream(String p0) throws SQLException { return rs.getAsciiStream(p0); }
    @Override public InputStream getAsciiStream(int p0) throws SQLException { return rs.getAsciiStream(p0); }
    @Override public BigDecimal getBigDecimal(String p0, int p1) throws SQLException { return rs.getBigDecimal(p0, p1); }
    @Override public BigDecimal getBigDecimal(String p0) throws SQLException { return rs.getBigDecimal(p0); }
    @Override public BigDecimal getBigDecimal(int p0, int p1) throws SQLException { return rs.getBigDecimal(p0, p1); }
    @Override public BigDecimal getBigDecimal(int p0) throws SQLException { return rs.getBigDecimal(p0); }
    @Override public InputStream getBinaryStream(String p0) throws SQLException { return rs.getBinaryStream(p0); }
    @Override public InputStream getBinaryStream(int p0) throws SQLException { return rs.getBinaryStream(p0); }
    @Override public Blob getBlob(String p0) throws SQLException { return rs.getBlob(p0); }
    @Override public Blob getBlob(int p0) throws SQLException { return rs.getBlob(p0); }
    @Override public boolean getBoolean(String p0) throws SQLException { return rs.getBoolean(p0); }
    @Override public boolean getBoolean(int p0) throws SQLException { return rs.getBoolean(p0); }
    @Override public byte getByte(String p0) throws SQLException { return rs.getByte(p0); }
    @Override public byte getByte(int p0) throws SQLException { return rs.getByte(p0); }
    @Override public byte[] getBytes(String p0) throws SQLException { return rs.getBytes(p0); }
    @Override public byte[] getBytes(int p0) throws SQLException { return rs.getBytes(p0); }
    @Override public Reader getCharacterStream(String p0) throws SQLException { return rs.getCharacterStream(p0); }
    @Override public Reader getCharacterStream(int p0) throws SQLException { return rs.getCharacterStream(p0); }
    @Override public Clob getClob(String p0) throws SQLException { return rs.getClob(p0); }
    @Override public Clob getClob(int p0) throws SQLException { return rs.getClob(p0); }
    @Override public int getConcurrency() throws SQLException { return rs.getConcurrency(); }
    @Override public String getCursorName() throws SQLException { return rs.getCursorName(); }
    @Override public Date getDate(String p0, Calendar p1) throws SQLException { return rs.getDate(p0, p1); }
    @Override public Date getDate(String p0) throws SQLException { return rs.getDate(p0); }
    @Override public Date getDate(int p0, Calendar p1) throws SQLException { return rs.getDate(p0, p1); }
    @Override public Date getDate(int p0) throws SQLException { return rs.getDate(p0); }
    @Override public double getDouble(String p0) throws SQLException { return rs.getDouble(p0); }
    @Override public double getDouble(int p0) throws SQLException { return rs.getDouble(p0); }
    @Override public int getFetchDirection() throws SQLException { return rs.getFetchDirection(); }
    @Override public int getFetchSize() throws SQLException { return rs.getFetchSize(); }
    @Override public float getFloat(String p0) throws SQLException { return rs.getFloat(p0); }
    @Override public float getFloat(int p0) throws SQLException { return rs.getFloat(p0); }
    @Override public int getHoldability() throws SQLException { return rs.getHoldability(); }
    @Override public int getInt(String p0) throws SQLException { return rs.getInt(p0); }
    @Override public int getInt(int p0) throws SQLException { return rs.getInt(p0); }
    @Override public long getLong(String p0) throws SQLException { return rs.getLong(p0); }
    @Override public long getLong(int p0) throws SQLException { return rs.getLong(p0); }
    @Override public ResultSetMetaData getMetaData() throws SQLException { return rs.getMetaData(); }
    @Override public Reader getNCharacterStream(String p0) throws SQLException { return rs.getNCharacterStream(p0); }
    @Override public Reader getNCharacterStream(int p0) throws SQLException { return rs.getNCharacterStream(p0); }
    @Override public NClob getNClob(String p0) throws SQLException { return rs.getNClob(p0); }
    @Override public NClob getNClob(int p0) throws SQLException { return rs.getNClob(p0); }
    @Override public String getNString(String p0) throws SQLException { return rs.getNString(p0); }
    @Override public String getNString(int p0) throws SQLException { return rs.getNString(p0); }
    @Override public <T> T getObject(String p0, Class<T> p1) throws SQLException { return rs.getObject(p0, p1); }
    @Override public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException { return rs.getObject(p0, p1); }
    @Override public Object getObject(String p0) throws SQLException { return rs.getObject(p0); }
    @Override public <T> T getObject(int p0, Class<T> p1) throws SQLException { return rs.getObject(p0, p1); }
    @Override public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException { return rs.getObject(p0, p1); }
    @Override public Object getObject(int p0) throws SQLException { return rs.getObject(p0); }
    @Override public Ref getRef(String p0) throws SQLException { return rs.getRef(p0); }
    @Override public Ref getRef(int p0) throws SQLException { return rs.getRef(p0); }
    @Override public int getRow() throws SQLException { return rs.getRow(); }
    @Override public RowId getRowId(String p0) throws SQLException { return rs.getRowId(p0); }
    @Override public RowId getRowId(int p0) throws SQLException { return rs.getRowId(p0); }
    @Override public SQLXML getSQLXML(String p0) throws SQLException { return rs.getSQLXML(p0); }
    @Override public SQLXML getSQLXML(int p0) throws SQLException { return rs.getSQLXML(p0); }
    @Override public short getShort(String p0) throws SQLException { return rs.getShort(p0); }
    @Override public short getShort(int p0) throws SQLException { return rs.getShort(p0); }
    @Override public Statement getStatement() throws SQLException { return rs.getStatement(); }
    @Override public String getString(String p0) throws SQLException { return rs.getString(p0); }
    @Override public String getString(int p0) throws SQLException { return rs.getString(p0); }
    @Override public Time getTime(String p0, Calendar p1) throws SQLException { return rs.getTime(p0, p1); }
    @Override public Time getTime(String p0) throws SQLException { return rs.getTime(p0); }
    @Override public Time getTime(int p0, Calendar p1) throws SQLException { return rs.getTime(p0, p1); }
    @Override public Time getTime(int p0) throws SQLException { return rs.getTime(p0); }
    @Override public Timestamp getTimestamp(String p0, Calendar p1) throws SQLException { return rs.getTimestamp(p0, p1); }
    @Override public Timestamp getTimestamp(String p0) throws SQLException { return rs.getTimestamp(p0); }
    @Override public Timestamp getTimestamp(int p0, Calendar p1) throws SQLException { return rs.getTimestamp(p0, p1); }
    @Override public Timestamp getTimestamp(int p0) throws SQLException { return rs.getTimestamp(p0); }
    @Override public int getType() throws SQLException { return rs.getType(); }
    @Override public URL getURL(String p0) throws SQLException { return rs.getURL(p0); }
    @Override public URL getURL(int p0) throws SQLException { return rs.getURL(p0); }
    @Override public InputStream getUnicodeStream(String p0) throws SQLException { return rs.getUnicodeStream(p0); }
    @Override public InputStream getUnicodeStream(int p0) throws SQLException { return rs.getUnicodeStream(p0); }
    @Override public SQLWarning getWarnings() throws SQLException { return rs.getWarnings(); }
    @Override public void insertRow() throws SQLException { rs.insertRow(); }
    @Override public boolean isAfterLast() throws SQLException { return rs.isAfterLast(); }
    @Override public boolean isBeforeFirst() throws SQLException { return rs.isBeforeFirst(); }
    @Override public boolean isClosed() throws SQLException { return rs.isClosed(); }
    @Override public boolean isFirst() throws SQLException { return rs.isFirst(); }
    @Override public boolean isLast() throws SQLException { return rs.isLast(); }
    @Override public boolean isWrapperFor(Class<?> p0) throws SQLException { return rs.isWrapperFor(p0); }
    @Override public boolean last() throws SQLException { return rs.last(); }
    @Override public void moveToCurrentRow() throws SQLException { rs.moveToCurrentRow(); }
    @Override public void moveToInsertRow() throws SQLException { rs.moveToInsertRow(); }
    @Override public boolean next() throws SQLException { return rs.next(); }
    @Override public boolean previous() throws SQLException { return rs.previous(); }
    @Override public void refreshRow() throws SQLException { rs.refreshRow(); }
    @Override public boolean relative(int p0) throws SQLException { return rs.relative(p0); }
    @Override public boolean rowDeleted() throws SQLException { return rs.rowDeleted(); }
    @Override public boolean rowInserted() throws SQLException { return rs.rowInserted(); }
    @Override public boolean rowUpdated() throws SQLException { return rs.rowUpdated(); }
    @Override public void setFetchDirection(int p0) throws SQLException { rs.setFetchDirection(p0); }
    @Override public void setFetchSize(int p0) throws SQLException { rs.setFetchSize(p0); }
    @Override public <T> T unwrap(Class<T> p0) throws SQLException { return rs.unwrap(p0); }
    @Override public void updateArray(String p0, Array p1) throws SQLException { rs.updateArray(p0, p1); }
    @Override public void updateArray(int p0, Array p1) throws SQLException { rs.updateArray(p0, p1); }
    @Override public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException { rs.updateAsciiStream(p0, p1, p2); }
    @Override public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException { rs.updateAsciiStream(p0, p1, p2); }
    @Override public void updateAsciiStream(String p0, InputStream p1) throws SQLException { rs.updateAsciiStream(p0, p1); }
    @Override public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException { rs.updateAsciiStream(p0, p1, p2); }
    @Override public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException { rs.updateAsciiStream(p0, p1, p2); }
    @Override public void updateAsciiStream(int p0, InputStream p1) throws SQLException { rs.updateAsciiStream(p0, p1); }
    @Override public void updateBigDecimal(String p0, BigDecimal p1) throws SQLException { rs.updateBigDecimal(p0, p1); }
    @Override public void updateBigDecimal(int p0, BigDecimal p1) throws SQLException { rs.updateBigDecimal(p0, p1); }
    @Override public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException { rs.updateBinaryStream(p0, p1, p2); }
    @Override public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException { rs.updateBinaryStream(p0, p1, p2); }
    @Override public void updateBinaryStream(String p0, InputStream p1) throws SQLException { rs.updateBinaryStream(p0, p1); }
    @Override public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException { rs.updateBinaryStream(p0, p1, p2); }
    @Override public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException { rs.updateBinaryStream(p0, p1, p2); }
    @Override public void updateBinaryStream(int p0, InputStream p1) throws SQLException { rs.updateBinaryStream(p0, p1); }
    @Override public void updateBlob(String p0, InputStream p1, long p2) throws SQLException { rs.updateBlob(p0, p1, p2); }
    @Override public void updateBlob(String p0, InputStream p1) throws SQLException { rs.updateBlob(p0, p1); }
    @Override public void updateBlob(String p0, Blob p1) throws SQLException { rs.updateBlob(p0, p1); }
    @Override public void updateBlob(int p0, InputStream p1, long p2) throws SQLException { rs.updateBlob(p0, p1, p2); }
    @Override public void updateBlob(int p0, InputStream p1) throws SQLException { rs.updateBlob(p0, p1); }
    @Override public void updateBlob(int p0, Blob p1) throws SQLException { rs.updateBlob(p0, p1); }
    @Override public void updateBoolean(String p0, boolean p1) throws SQLException { rs.updateBoolean(p0, p1); }
    @Override public void updateBoolean(int p0, boolean p1) throws SQLException { rs.updateBoolean(p0, p1); }
    @Override public void updateByte(String p0, byte p1) throws SQLException { rs.updateByte(p0, p1); }
    @Override public void updateByte(int p0, byte p1) throws SQLException { rs.updateByte(p0, p1); }
    @Override public void updateBytes(String p0, byte[] p1) throws SQLException { rs.updateBytes(p0, p1); }
    @Override public void updateBytes(int p0, byte[] p1) throws SQLException { rs.updateBytes(p0, p1); }
    @Override public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException { rs.updateCharacterStream(p0, p1, p2); }
    @Override public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException { rs.updateCharacterStream(p0, p1, p2); }
    @Override public void updateCharacterStream(String p0, Reader p1) throws SQLException { rs.updateCharacterStream(p0, p1); }
    @Override public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException { rs.updateCharacterStream(p0, p1, p2); }
    @Override public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException { rs.updateCharacterStream(p0, p1, p2); }
    @Override public void updateCharacterStream(int p0, Reader p1) throws SQLException { rs.updateCharacterStream(p0, p1); }
    @Override public void updateClob(String p0, Reader p1, long p2) throws SQLException { rs.updateClob(p0, p1, p2); }
    @Override public void updateClob(String p0, Reader p1) throws SQLException { rs.updateClob(p0, p1); }
    @Override public void updateClob(String p0, Clob p1) throws SQLException { rs.updateClob(p0, p1); }
    @Override public void updateClob(int p0, Reader p1, long p2) throws SQLException { rs.updateClob(p0, p1, p2); }
    @Override public void updateClob(int p0, Reader p1) throws SQLException { rs.updateClob(p0, p1); }
    @Override public void updateClob(int p0, Clob p1) throws SQLException { rs.updateClob(p0, p1); }
    @Override public void updateDate(String p0, Date p1) throws SQLException { rs.updateDate(p0, p1); }
    @Override public void updateDate(int p0, Date p1) throws SQLException { rs.updateDate(p0, p1); }
    @Override public void updateDouble(String p0, double p1) throws SQLException { rs.updateDouble(p0, p1); }
    @Override public void updateDouble(int p0, double p1) throws SQLException { rs.updateDouble(p0, p1); }
    @Override public void updateFloat(String p0, float p1) throws SQLException { rs.updateFloat(p0, p1); }
    @Override public void updateFloat(int p0, float p1) throws SQLException { rs.updateFloat(p0, p1); }
    @Override public void updateInt(String p0, int p1) throws SQLException { rs.updateInt(p0, p1); }
    @Override public void updateInt(int p0, int p1) throws SQLException { rs.updateInt(p0, p1); }
    @Override public void updateLong(String p0, long p1) throws SQLException { rs.updateLong(p0, p1); }
    @Override public void updateLong(int p0, long p1) throws SQLException { rs.updateLong(p0, p1); }
    @Override public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException { rs.updateNCharacterStream(p0, p1, p2); }
    @Override public void updateNCharacterStream(String p0, Reader p1) throws SQLException { rs.updateNCharacterStream(p0, p1); }
    @Override public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException { rs.updateNCharacterStream(p0, p1, p2); }
    @Override public void updateNCharacterStream(int p0, Reader p1) throws SQLException { rs.updateNCharacterStream(p0, p1); }
    @Override public void updateNClob(String p0, Reader p1, long p2) throws SQLException { rs.updateNClob(p0, p1, p2); }
    @Override public void updateNClob(String p0, Reader p1) throws SQLException { rs.updateNClob(p0, p1); }
    @Override public void updateNClob(String p0, NClob p1) throws SQLException { rs.updateNClob(p0, p1); }
    @Override public void updateNClob(int p0, Reader p1, long p2) throws SQLException { rs.updateNClob(p0, p1, p2); }
    @Override public void updateNClob(int p0, Reader p1) throws SQLException { rs.updateNClob(p0, p1); }
    @Override public void updateNClob(int p0, NClob p1) throws SQLException { rs.updateNClob(p0, p1); }
    @Override public void updateNString(String p0, String p1) throws SQLException { rs.updateNString(p0, p1); }
    @Override public void updateNString(int p0, String p1) throws SQLException { rs.updateNString(p0, p1); }
    @Override public void updateNull(String p0) throws SQLException { rs.updateNull(p0); }
    @Override public void updateNull(int p0) throws SQLException { rs.updateNull(p0); }
    @Override public void updateObject(String p0, Object p1, int p2) throws SQLException { rs.updateObject(p0, p1, p2); }
    @Override public void updateObject(String p0, Object p1) throws SQLException { rs.updateObject(p0, p1); }
    @Override public void updateObject(int p0, Object p1, int p2) throws SQLException { rs.updateObject(p0, p1, p2); }
    @Override public void updateObject(int p0, Object p1) throws SQLException { rs.updateObject(p0, p1); }
    @Override public void updateRef(String p0, Ref p1) throws SQLException { rs.updateRef(p0, p1); }
    @Override public void updateRef(int p0, Ref p1) throws SQLException { rs.updateRef(p0, p1); }
    @Override public void updateRow() throws SQLException { rs.updateRow(); }
    @Override public void updateRowId(String p0, RowId p1) throws SQLException { rs.updateRowId(p0, p1); }
    @Override public void updateRowId(int p0, RowId p1) throws SQLException { rs.updateRowId(p0, p1); }
    @Override public void updateSQLXML(String p0, SQLXML p1) throws SQLException { rs.updateSQLXML(p0, p1); }
    @Override public void updateSQLXML(int p0, SQLXML p1) throws SQLException { rs.updateSQLXML(p0, p1); }
    @Override public void updateShort(String p0, short p1) throws SQLException { rs.updateShort(p0, p1); }
    @Override public void updateShort(int p0, short p1) throws SQLException { rs.updateShort(p0, p1); }
    @Override public void updateString(String p0, String p1) throws SQLException { rs.updateString(p0, p1); }
    @Override public void updateString(int p0, String p1) throws SQLException { rs.updateString(p0, p1); }
    @Override public void updateTime(String p0, Time p1) throws SQLException { rs.updateTime(p0, p1); }
    @Override public void updateTime(int p0, Time p1) throws SQLException { rs.updateTime(p0, p1); }
    @Override public void updateTimestamp(String p0, Timestamp p1) throws SQLException { rs.updateTimestamp(p0, p1); }
    @Override public void updateTimestamp(int p0, Timestamp p1) throws SQLException { rs.updateTimestamp(p0, p1); }
    @Override public boolean wasNull() throws SQLException { return rs.wasNull(); }
}
