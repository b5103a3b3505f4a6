/*
 * Checks that linking two separate variation groups makes every member return the same
 * getAllVariations instance, which holds exactly the four items.
 */
package com.lanritor.movierentals;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class MovieItemTest {

    @Test
    public void linkingTwoVariationSetsMovesEveryMemberToTheMergedSet() {
        MovieItem dvd = new MovieItem(), blueRay = new MovieItem(), game = new MovieItem(), vhs = new MovieItem();
        dvd.addVariation(blueRay);
        game.addVariation(vhs);
        // Both items already head two-item groups, so this call must merge whole groups.
        dvd.addVariation(game);
        HashSet<MovieItem> all = new HashSet<MovieItem>(Arrays.asList(dvd, blueRay, game, vhs));
        for (MovieItem item : all) {
            assertSame(dvd.getAllVariations(), item.getAllVariations());
        }
        assertEquals(all, new HashSet<MovieItem>(vhs.getAllVariations()));
    }
}
