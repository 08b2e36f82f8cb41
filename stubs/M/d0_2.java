package M;

import java.util.Random;

/** Stand-in for media3's ShuffleOrder.DefaultShuffleOrder (minified M.d0_2): a random seed and the order. */
public final class d0_2 {
    public final Random a;
    public final int[] b;

    public d0_2(int[] shuffled, Random random) {
        this.a = random;
        this.b = shuffled;
    }

    /** Returns this order with count new entries inserted at the front, at random places. */
    public final d0_2 a(int count) {
        int[] insertionPoints = new int[count];
        int[] insertionValues = new int[count];
        for (int i = 0; i < count; i++) {
            insertionPoints[i] = a.nextInt(b.length + 1);
            int swap = a.nextInt(i + 1);
            insertionValues[i] = insertionValues[swap];
            insertionValues[swap] = i;
        }
        java.util.Arrays.sort(insertionPoints);
        int[] order = new int[b.length + count];
        int indexInOld = 0, indexInInsertion = 0;
        for (int i = 0; i < order.length; i++) {
            if (indexInInsertion < count && indexInOld == insertionPoints[indexInInsertion]) {
                order[i] = insertionValues[indexInInsertion++];
            } else {
                order[i] = b[indexInOld++];
                if (order[i] >= 0) order[i] += count;
            }
        }
        return new d0_2(order, new Random(a.nextLong()));
    }
}
