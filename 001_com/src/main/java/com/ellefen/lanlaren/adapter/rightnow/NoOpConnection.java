/*
 * Provides an adapter that does nothing. getMetadata returns null and isTransactional returns
 * false, while reset, connect, disconnect, bindParameter and createTable return at once without
 * throwing or changing any state.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import com.ellefen.lanlaren.adapter.AdapterConnection;
import com.ellefen.lanlaren.adapter.BaseAdapter;
import com.ellefen.lanlaren.adapter.metadata.TableMetadata;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.sql.ParameterBinding;

public class NoOpConnection extends BaseAdapter
{
	public static final int TYPE_CODE = 18;
	private static String revision = "$Revision: #1 $";


	@Override
	public TableMetadata getMetadata()
	{
		// Callers get null rather than empty metadata and must check for it before use.
		return null;
	} 
	@Override
	public void reset() throws AdapterException
	{
	} 
	@Override
	public boolean isTransactional()
	{
		return false;
	} 
	@Override
	public void bindParameter(AdapterConnection conn, TableMetadata metaData, String name, ParameterBinding param)
		throws AdapterException
	{
	}
	@Override
	public void connect(AdapterConnection context) throws AdapterException
	{
	} 
	@Override
	public void disconnect() throws AdapterException
	{
	} 
	@Override
	public void createTable(TableMetadata meta) throws AdapterException
	{
	} 
}
