/**
 * One piece kind; GameMain.tiles holds the nine kinds.
 */
final class Tile
{
	final int points;

	Tile(int points)
	{
		this.points = points;
	}
}
