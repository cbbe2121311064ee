/*
 * Tests AStarPathfinder.findPath on small height maps built by ground: each string is a row z,
 * each digit is the standing height at that x, and '.' has no footing. path goes from (0, sy, 0)
 * to a goal on row 0 with a node budget of 500. A returned path leaves out the start and ends at
 * the goal or at the nearest block it can reach, except that a start equal to the goal returns
 * just that block.
 */
package com.valmedor.lcode.phantom.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmedor.lcode.phantom.behavior.AStarPathfinder.BlockPos;
import java.util.List;
import org.junit.jupiter.api.Test;

class AStarPathfinderTest {

    /** Ground heights by row z = 0, 1, ... and column x; '.' has no footing. */
    private static AStarPathfinder.WalkabilityOracle ground(String... rows) {
        // A cell is walkable only at exactly its digit's height, so standing one block above or
        // below it fails.
        return (x, y, z) -> z >= 0 && z < rows.length && x >= 0 && x < rows[z].length()
                && rows[z].charAt(x) != '.' && rows[z].charAt(x) - '0' == y;
    }

    private static List<BlockPos> path(AStarPathfinder.WalkabilityOracle oracle, int sy, int gx, int gy) {
        return AStarPathfinder.findPath(new BlockPos(0, sy, 0), new BlockPos(gx, gy, 0), oracle, 500);
    }

    private static BlockPos at(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }

    @Test
    void walksLevelStepsUpOneDropsTwoAndGoesAroundWalls() {
        assertEquals(List.of(at(0, 0, 0)), path(ground("0"), 0, 0, 0));
        assertEquals(List.of(at(1, 0, 0), at(2, 0, 0)), path(ground("000"), 0, 2, 0));
        // One open side is enough to cut a corner.
        assertEquals(List.of(at(1, 0, 1)), AStarPathfinder.findPath(at(0, 0, 0), at(1, 0, 1), ground("00", ".0"), 500));
        // Up one and down one cost 0.55 more than level steps, less than the 0.83 of a detour.
        assertEquals(List.of(at(1, 0, 0), at(2, 1, 0), at(3, 0, 0), at(4, 0, 0)), path(ground("00100", "00000"), 0, 4, 0));
        // A two-block wall is not climbed; the path goes round it through row 1.
        List<BlockPos> round = path(ground("00200", "00000"), 0, 4, 0);
        assertTrue(round.contains(at(2, 0, 1)) && round.get(round.size() - 1).equals(at(4, 0, 0)), round.toString());
        // Dropping two blocks, from height 2 to 0, is allowed.
        assertEquals(List.of(at(1, 0, 0), at(2, 0, 0)), path(ground("200"), 2, 2, 0));
        // A drop of three is not, and the goal cannot be reached at all, so the result is empty.
        assertEquals(List.of(), path(ground("300"), 3, 2, 0));
    }

    @Test
    void unreachableGoalGivesPartialPathToNearestBlockOrNothing() {
        // Column 3 has no footing in either row, so the path stops at x = 2, the reachable block
        // nearest to the goal.
        List<BlockPos> partial = path(ground("000.0", "000.0"), 0, 4, 0);
        assertEquals(at(2, 0, 0), partial.get(partial.size() - 1));
        // The height-2 block at x = 2 is two up from x = 1 and cannot be stood on at height 0, so
        // the partial path ends at x = 1.
        assertEquals(List.of(at(1, 0, 0)), path(ground("0020"), 0, 3, 0));
        assertEquals(List.of(), path((x, y, z) -> false, 0, 4, 0));
        // A node budget of 0 returns an empty path even though the goal is reachable.
        assertEquals(List.of(), AStarPathfinder.findPath(at(0, 0, 0), at(2, 0, 0), ground("000"), 0));
    }
}
