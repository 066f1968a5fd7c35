/**
 * A unit with an owner that starts at -1, four slots and nine stat rows. setOwner refreshes the
 * unit's tile and hands its occupied slots to the new owner, and ownerOf lets static code such as
 * Side.computeScore read the owner.
 */
public final class Unit {
  public int level;
  public int xp;
  private int owner;
  public int tileIndex;
  final Slot[] slots;
  public boolean alive;
  public short ammo;
  public short reload;
  public int worth;
  public int range;
  public int speed;
  public final int[][] stats = new int[9][6];
  public final int[] costs = new int[9];
  public int power;
  public int rank;
  /** text id of its name, 1..30 */
  public int nameId;
  public int region;
  public int price;
  /** known to side 0 */
  public boolean revealed;
  /** the seven kinds of highest priority */
  public final int[] statOrder = new int[7];
  
  Unit() {
    owner = -1;
    slots = new Slot[4];

    for(int i = 0; i < 4; i++)
      slots[i] = new Slot();
    
    // Only columns 0 and 1 of each stat row are randomised here; the other columns start at 0.
    for(int i = 0; i < 9; i++) {
      stats[i][0] = BaseScreen.random(256); 
      stats[i][1] = BaseScreen.random(32);
    }
  }
  
  public final String getOwnerName() {
    return BaseScreen.unitName(owner);
  }
  
  public final int owner() {
    return owner;
  }
  
  public final void setOwner(int i) {
    owner = i;
    BaseScreen.refreshTile(tileIndex);
    
    // occupied slots follow the new owner
    for(int j = 0; j < 4; j++) 
      if(slots[j].id != -1) 
        slots[j].owner = i;
  }
  
  final int countEmptySlots() {
    int n = 0;
    
    for(int i = 0 ; i < 4 ; i++) 
      if(slots[i].id == -1) 
        n++;
    
    return n;
  }
  
  static final int ownerOf(Unit unit) {
    return unit.owner;
  }
}
