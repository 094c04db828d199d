package com.taldadex.commands.formatter.mon;

import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.utility.TableUtility;

import java.util.List;

/**
 * We are using TableUtility.Table for formatter.
 * For more information you can check {@link MonitorCommandFormatter}
 *
 */
public class TableFormatter extends MonitorCommandFormatter 
{
	/**
	 * Table title if the format used is table
	 */
	private String tableTitle = null;

	/**
	 * @param tableTitle	Table title if the format used is table
	 */
	public TableFormatter(String tableTitle)
	{
		// Stored once and reused as the title of every table this instance creates.
		this.tableTitle  = tableTitle;
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#createMessage(java.lang.String)
	 */
	@Override
	public void createMessage(String message)
	{
		// This replaces the current formatter, so any rows added earlier are no longer reachable
		// through getFormatter.
		formatter = TableUtility.createMessageTable(tableTitle, true, message);
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#createFormatterForApplicationBlock()
	 */
	@Override
	public void createFormatterForApplicationBlock()
	{
		// addData places row values into these columns in list order, so dataList entries must
		// follow Name, Status, Rate, SourceRate, CPU%, Nodes, Activity. The widths add up to
		// 48+18+8+18+8+8+38 = 146.
		TableUtility.Column columns[] = { 
				new TableUtility.Column("Name", 48), 
				new TableUtility.Column("Status", 18), 
				new TableUtility.Column("Rate", 8), 
				new TableUtility.Column("SourceRate", 18), 
				new TableUtility.Column("CPU%", 8),
				new TableUtility.Column("Nodes", 8), 	
				new TableUtility.Column("Activity", 38),
		};
		TableUtility.Table result = new TableUtility.Table(tableTitle, true, columns, true, true);
		formatter = result;
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#addData(java.util.List, int, com.alrivo.runtime.meta.MetaInfo.MetaObject, java.lang.Object[], java.lang.String)
	 */
	@Override
	public void addData(List<String[]> dataList, int depth, MetaInfo.MetaObject metaObject, Object[] values, String blockData) 
	{
		// Indents the first value (the name) by one space per depth level, e.g. depth 2 turns
		// "flow" into "  flow"; this changes the caller's array and is skipped when the list is
		// null.
		if(depth > 0 && dataList != null)
		{
			// Only the first pair is indented, and only its element [1], because that is the
			// element copied into the row.
			String name[] = dataList.get(0);

			for (int i = 0; i < depth; i++)
				name[1] = " " + name[1];
		}

		if(dataList != null)
		{
			// Each String[] is read as a label/value pair. Labels are dropped, so the row has one
			// cell per list entry.
			Object[] lineData = new Object[dataList.size()];

			for (int i = 0; i < dataList.size(); i++)
				lineData[i] = dataList.get(i)[1];

			((TableUtility.Table) formatter).addRow(lineData);	
		}
		
		// values and blockData are independent of dataList: one call can add a data row, a raw
		// values row and a message block row, in that order.
		if(values != null)
			((TableUtility.Table) formatter).addRow(values);
		
		if(blockData != null)
			((TableUtility.Table) formatter).addMessageBlockRow(blockData);
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#createFormatterForBasicMonBlock()
	 */
	@Override
	public void createFormatterForBasicMonBlock() 
	{
		// The stack is filled later through stackData.
		TableUtility.TableStack tableStack = new TableUtility.TableStack();
		formatter = tableStack;
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#stackData(java.lang.Object, java.lang.String)
	 */
	@Override
	public void stackData(Object data, String key)
	{
		// Null data is skipped. The key argument is not used in table mode.
		if(data != null)
		{
			// data must be a TableUtility.Table, or the cast fails.
			TableUtility.Table table = (TableUtility.Table) data;
			((TableUtility.TableStack) formatter).add(table);
		}
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#createFormatterForServerBlock()
	 */
	@Override
	public void createFormatterForServerBlock() 
	{
		// The five widths add up to 47+28+18+18+38 = 149.
		TableUtility.Column columns[] = {
				new TableUtility.Column("Name", 47),
				new TableUtility.Column("Version", 28),
				new TableUtility.Column("Free Mem", 18),
				new TableUtility.Column("CPU%", 18),
				new TableUtility.Column("Uptime", 38),
			};
		
		TableUtility.Table result = new TableUtility.Table(tableTitle, true, columns, true, true);
		formatter = result;
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#createFormatterForKafkaBlock()
	 */
	@Override
	public void createFormatterForKafkaBlock() 
	{
		// The widths add up to 60+93 = 153.
		TableUtility.Column columns[] = {
				new TableUtility.Column("Name", 60),
				new TableUtility.Column("values", 93)
			};
		
		TableUtility.Table result = new TableUtility.Table(tableTitle, true, columns, true, true);
		formatter = result;
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#createFormatterForElasticSearchBlock()
	 */
	@Override
	public void createFormatterForElasticSearchBlock() 
	{
		TableUtility.Column columns[] = {
				new TableUtility.Column("Name", 67),
				new TableUtility.Column("Values", 86)
			};
		
		// Same total width as the Kafka table (67+86 = 153), but the fourth Table argument is
		// false here, unlike every other table in this class.
		TableUtility.Table result = new TableUtility.Table(tableTitle, true, columns, false, true);
		formatter = result;
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#createFormatterForComponentBlock()
	 */
	@Override
	public void createFormatterForComponentBlock() 
	{
		// At 60+153 = 213, this is the widest table built here.
		TableUtility.Column columns[] = { 
				new TableUtility.Column("Property", 60), 
				new TableUtility.Column("Value", 153), 
			};
		
		TableUtility.Table result = new TableUtility.Table(tableTitle, true, columns, true, true);
		formatter = result;
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#createFormatterForCheckpointBlock()
	 */
	@Override
	public void createFormatterForCheckpointBlock() 
	{
		// Two equal columns of 120 each, 240 in total.
		TableUtility.Column columns[] = { 
				new TableUtility.Column("Name", 120),
				new TableUtility.Column("Value", 120)
		};

		TableUtility.Table result = new TableUtility.Table(tableTitle, true, columns, true, true);
		formatter = result;
	}

}
