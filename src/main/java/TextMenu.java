final class TextMenu {
  public static int cursor;
  public static int count;
  public static String title;
  public static final String[] items = new String[9];
  public static final int[] values = new int[9];
  public static final boolean[] enabled = new boolean[9];

  /**
   * This holds one snapshot only, and another saveState overwrites it. cursor, count, offset and
   * boxY are not part of it.
   */
  public static String savedTitle;
  public static final String[] savedItems = new String[9];
  public static final int[] savedValues = new int[9];
  public static final boolean[] savedEnabled = new boolean[9];

  public static int offset;
  public static int boxY;

  public static final void saveState() {
    savedTitle = title;

    for (int idx = 0; idx < 9; idx++) {
      savedItems[idx] = items[idx];
      savedValues[idx] = values[idx];
      savedEnabled[idx] = enabled[idx];
    }
  }

  public static final void restoreState() {
    title = savedTitle;

    for (int idx = 0; idx < 9; idx++) {
      items[idx] = savedItems[idx];
      values[idx] = savedValues[idx];
      enabled[idx] = savedEnabled[idx];
    }
  }

  /**
   * Only count, cursor and offset reset. Old labels past count stay in the arrays until
   * overwritten, and boxY is left as it was.
   */
  public static final void setText(String source) {
    title = source;
    count = 0;
    cursor = 0;
    offset = 0;
  }

  public static final void setTextFromTable(int textIndex) {
    setText(GameMain.texts[textIndex]);
  }

  public static final void setTextAt(String source, int y) {
    boxY = y;
    setText(source);
  }

  public static final void addItem(String label, int value, boolean selectable) {
    // skip a leading non-selectable entry
    if (count == 0 && !selectable)
      cursor++;

    // Past nine entries, such as the nine kinds, further items are dropped and count stays 9.
    if (count < 9) {
      items[count] = label;
      enabled[count] = selectable;
      values[count++] = value;
    }
  }

  public static final void addSelectableItem(String label, int value) {
    addItem(label, value, true);
  }

  public static final void addTableItem(int textIndex, int value) {
    addItem(GameMain.texts[textIndex], value, true);
  }

  public static final void addTableItemWithFlag(int textIndex, int value,
      boolean selectable) {
    addItem(GameMain.texts[textIndex], value, selectable);
  }

  public static final void moveUp() {
    if (cursor > 0)
      cursor--;
    else if (offset > 0)
      offset--;

    // Disabled entries are passed over by recursing in the same direction; a disabled first entry
    // sends the cursor back down. The selected entry is cursor + offset.
    if (!enabled[cursor + offset] && cursor + offset > 0)
      moveUp();
    else if (!enabled[cursor + offset])
      moveDown();
  }

  public static final void moveDown() {
    // At most four rows show: the cursor moves within rows 0..3, and after that offset scrolls.
    // Example: count 6, cursor 3, offset 0 gives offset 1, selecting entry 4.
    if (cursor < 4 && cursor + offset < count) {
      if (cursor < 3 && cursor < count - 1)
        cursor++;
      else if (cursor + offset < count - 1)
        offset++;
    }

    if (!enabled[cursor + offset] && cursor + offset < count - 1)
      moveDown();
    else if (!enabled[cursor + offset])
      moveUp();
  }
}
