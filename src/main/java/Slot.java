/**
 * A garrison at one of a unit's four positions.
 */
final class Slot
{
	/** kind 0..8, -1 = nothing built */
	int type = -1;
	/** pieces */
	int value;
	/** stack drawn: min(value, 4) */
	int height;
	/** -1 while it holds no piece, else its position */
	int id = -1;
	int owner = -1;
	int level;
	/** its unit needs its kind */
	boolean required;
	int style;
	int knowledge;
	int revealedCount;
	int animCounter;
	int experience;
	int kills;
	/** money earned, upkeep paid and value of pieces lost */
	int earned;
	int upkeep;
	int losses;
	int purchaseCost;
	int upgradeCost;

	final boolean isActive()
	{
		return type != -1;
	}

	final boolean isDisabled()
	{
		return value == 0;
	}
}
