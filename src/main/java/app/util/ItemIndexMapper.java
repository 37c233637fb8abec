package app.util;

// Drops the entry at index 4 from a list of items and maps indices between the full and the shortened list.
public class ItemIndexMapper {
    private CharSequence[] items;
    private int[] skipIndices;
    private int index;

    public ItemIndexMapper(CharSequence[] allItems, int listType, int selectedIndex) {
        // Expects at least five entries, since index 4 is always dropped.
        items = new CharSequence[allItems.length - 1];
        // leave out the entry at index 4
        int visIdx = 0;
        for (int i = 0; i < allItems.length; i++) {
            if (i != 4) {
                items[visIdx] = allItems[i];
                visIdx++;
            }
        }
        switch (listType) {
            case 2:
                skipIndices = new int[]{1, 2};
                break;
            case 3:
                skipIndices = new int[]{1, 8};
                break;
            case 1:
                break;
            default:
                skipIndices = new int[]{8};
        }

        // skipIndices arrive in original numbering and are shifted to the shortened list, so 8
        // becomes 7. List type 1 leaves them null.
        if (skipIndices != null) {
            for (int j = 0; j < skipIndices.length; j++) {
                if (skipIndices[j] > 4) {
                    skipIndices[j] = skipIndices[j] - 1;
                }
            }
        }


        index = selectedIndex;
    }

    // Converts a filtered (visible) index back to the original pre-removal index.
    public int toOriginalIndex(int filteredIndex) {
        // Inverse of the removal: visible 4 maps back to original 5.
        return filteredIndex >= 4 ? filteredIndex + 1 : filteredIndex;
    }

    public CharSequence[] getItems() {
        return items;
    }

    public int[] getSkipIndices() {
        return skipIndices;
    }

    public int getIndex() {
        // selectedIndex is in original numbering; indices after the removed entry move down one,
        // so 5 becomes 4.
        return index >= 4 ? index - 1 : index;
    }
}
