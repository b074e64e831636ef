/*
 * A row and column pair compared by value, with ORIGIN as a shared (0, 0) instance.
 */
package com.lansano.fileio;

public class GridPoint
{
	private int row;
	private int column;
	
	public final static GridPoint ORIGIN = new GridPoint(0, 0);
	
	public GridPoint(int row, int column)
	{
		this.row = row;
		this.column = column;
	}
	
	/**
	 * True only for another GridPoint with equal row and column.
	 */
	public boolean equals(Object object)
	{
		if (object == null)
			return false;
		else if (this == object)
			return true;

		else if (object instanceof GridPoint)
		{
			GridPoint p = (GridPoint)object;
			return (this.row == p.row) && (this.column == p.column);
		}
		else
			return false;
	}

}
