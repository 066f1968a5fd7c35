public final class Side {
    int label;
    public int balance;
    public int cost;
    public int count;
    int nameIndex;
    int bonusTotal;
    int penaltyTotal;
    int extra;
    int minCount;
    int maxCount;
    int multiplier;
    int baseValue;
    int limit;
    int threshold;
    int offset;
    int capacity;
    int quota;
    int ratio;
    int side;
    int tier;
    int unitTotal;
    int unitScore;
    int slotScore;
    /** 1 the player, 2 the computer, 0 out of the game */
    int playerType;
    int iconIndex;
    /** this round's income and spending */
    int gained;
    int lost;
    /** the bid in an auction, -1 passed */
    int offer;
    int killCount;
    int scenarioValue;

    Side(int id) {
        side = id;
    }

    final String name() {
        // Side 0 has a fixed name. Other sides index texts from 41 by nameIndex.
        if (side == 0)
            return GameMain.texts[102];
        else
            return GameMain.texts[41 + nameIndex];
    }

    final void computeScore() {
      unitScore = 0;
      slotScore = 0;

      // Units owned by this side add their worth even when not alive. Slots count only on living
      // units, whatever the unit's owner. Example: value 5, level 2, power 3 adds 5 * 3 * 3 = 45.
      for (int idx = 0; idx < 30; idx++) {
        Unit unit = GameMain.allUnits[idx];
        if (Unit.ownerOf(unit) == side) {
          unitScore += unit.worth;
        }

        if (unit.alive) {
          for (int slotIdx = 0; slotIdx < 4; slotIdx++) {
            Slot slot = unit.slots[slotIdx];
            if (slot.owner == side) {
              slotScore += slot.value * (slot.level + 1) * unit.power;
            }
          }
        }
      }

      unitTotal = balance + slotScore + unitScore;
    }
}
