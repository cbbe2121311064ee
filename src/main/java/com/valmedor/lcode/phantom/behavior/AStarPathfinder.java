package com.valmedor.lcode.phantom.behavior;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * A lightweight A* planner over the block grid that walks a phantom around terrain, up one-block steps
 * and down drops of up to two blocks.
 *
 * <p>Heuristic: straight-line distance to the goal.
 */
public final class AStarPathfinder {

    /** One block in the search space. */
    public record BlockPos(int x, int y, int z) {}

    /** True when a phantom can stand at the given block. */
    @FunctionalInterface
    public interface WalkabilityOracle {
        boolean canStandAt(int x, int y, int z);
    }

    private static final int[][] CARDINAL_AND_DIAG = {
        {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };

    private AStarPathfinder() {}

    /**
     * Oracle backed by a live world: loaded chunks only, solid or water footing, clear feet and head,
     * and no hazards.
     */
    public static WalkabilityOracle worldOracle(org.bukkit.World world) {
        return (x, y, z) -> {
            // Unloaded chunks count as blocked, so the search never reaches into one. x >> 4 gives
            // the chunk coordinate, and this holds for negative x as well.
            if (world == null || !world.isChunkLoaded(x >> 4, z >> 4)) return false;
            // Keeps y - 1 and y + 1 inside the world height, so the footing and head lookups stay
            // in range.
            if (y < world.getMinHeight() + 1 || y >= world.getMaxHeight() - 2) return false;
            org.bukkit.block.Block below = world.getBlockAt(x, y - 1, z);
            org.bukkit.block.Block feet = world.getBlockAt(x, y, z);
            org.bukkit.block.Block head = world.getBlockAt(x, y + 1, z);
            org.bukkit.Material bm = below.getType();
            org.bukkit.Material fm = feet.getType();
            org.bukkit.Material hm = head.getType();
            // Never route through lava, fire or cactus, and never stand on magma.
            if (bm == org.bukkit.Material.LAVA || fm == org.bukkit.Material.LAVA || hm == org.bukkit.Material.LAVA
                    || bm == org.bukkit.Material.FIRE || fm == org.bukkit.Material.FIRE
                    || bm == org.bukkit.Material.CACTUS || fm == org.bukkit.Material.CACTUS
                    || bm == org.bukkit.Material.MAGMA_BLOCK) return false;
            // Water at the feet counts as footing, so routes may pass through water.
            boolean walkableSurface = below.isSolid() || fm == org.bukkit.Material.WATER;
            boolean clearBody = (!feet.isSolid() || fm == org.bukkit.Material.WATER) && !head.isSolid();
            return walkableSurface && clearBody;
        };
    }

    /**
     * Plans a route, or the best partial one if the search ends before reaching the goal.
     *
     * @param start the block the phantom currently occupies
     * @param goal  the target block
     * @param oracle the walkability check
     * @param maxNodes cap on nodes explored before it settles for the best partial
     * @return a list of waypoint block positions (excluding start), or empty if no better partial was found
     */
    public static List<BlockPos> findPath(BlockPos start, BlockPos goal, WalkabilityOracle oracle, int maxNodes) {
        // A start equal to the goal yields the goal as the single waypoint, not an empty list.
        if (start.equals(goal)) return List.of(goal);

        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        Map<BlockPos, Double> gScore = new HashMap<>();
        Set<BlockPos> closed = new HashSet<>();

        gScore.put(start, 0.0);
        open.add(new Node(start, 0.0, heuristic(start, goal)));

        BlockPos bestSoFar = start;
        double bestDist = heuristic(start, goal);
        int explored = 0;

        // maxNodes bounds how many polls are expanded, not the queue size. Zero or less skips the
        // loop and returns an empty list.
        while (!open.isEmpty() && explored < maxNodes) {
            Node cur = open.poll();
            // A block can sit in the queue several times with different f values. Only its first,
            // cheapest poll is expanded; later copies are skipped here.
            if (!closed.add(cur.pos)) continue;
            explored++;

            double d = heuristic(cur.pos, goal);
            // Tracks the explored block nearest the goal in a straight line, which becomes the
            // partial route.
            if (d < bestDist) { bestDist = d; bestSoFar = cur.pos; }
            if (cur.pos.equals(goal)) return reconstruct(cameFrom, cur.pos);

            for (int[] dir : CARDINAL_AND_DIAG) {
                int nx = cur.pos.x() + dir[0];
                int nz = cur.pos.z() + dir[1];
                boolean diagonal = dir[0] != 0 && dir[1] != 0;
                // A diagonal is skipped only when both adjacent orthogonal blocks are unstandable.
                // One open side is enough to cut the corner.
                if (diagonal && !oracle.canStandAt(cur.pos.x() + dir[0], cur.pos.y(), cur.pos.z())
                             && !oracle.canStandAt(cur.pos.x(), cur.pos.y(), cur.pos.z() + dir[1])) continue;

                // Try level, step-up, and drop-down variants at the same x/z.
                for (int dy : new int[]{0, 1, -1, -2}) {
                    int ny = cur.pos.y() + dy;
                    BlockPos next = new BlockPos(nx, ny, nz);
                    if (closed.contains(next) || !oracle.canStandAt(nx, ny, nz)) continue;

                    // Example: a diagonal step up costs 1.414 + 0.35 = 1.764, and a straight drop
                    // costs 1.0 + 0.2 = 1.2.
                    double stepCost = (diagonal ? 1.414 : 1.0) + (dy == 1 ? 0.35 : 0.0) + (dy < 0 ? 0.2 : 0.0);
                    double tentativeG = cur.g + stepCost;
                    if (tentativeG < gScore.getOrDefault(next, Double.POSITIVE_INFINITY)) {
                        cameFrom.put(next, cur.pos);
                        gScore.put(next, tentativeG);
                        open.add(new Node(next, tentativeG, tentativeG + heuristic(next, goal)));
                    }
                    // dy is tried in the order 0, 1, -1, -2, and only the first that is standable
                    // and not closed is considered. Lower options are never queued for that
                    // direction.
                    break; // first standable dy for this direction wins, which keeps branching sane
                }
            }
        }

        // Empty when no explored block came closer to the goal than the start.
        return bestSoFar.equals(start) ? List.of() : reconstruct(cameFrom, bestSoFar);
    }

    private static double heuristic(BlockPos a, BlockPos b) {
        double dx = a.x() - b.x(), dy = a.y() - b.y(), dz = a.z() - b.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Walks cameFrom back to the start and returns the waypoints in start-to-goal order, start excluded. */
    private static List<BlockPos> reconstruct(Map<BlockPos, BlockPos> cameFrom, BlockPos cur) {
        LinkedList<BlockPos> path = new LinkedList<>();
        // The start has no cameFrom entry, so the backward walk ends there.
        for (BlockPos p = cur; p != null; p = cameFrom.get(p)) path.addFirst(p);
        if (!path.isEmpty()) path.removeFirst(); // drop the starting block itself
        return path;
    }

    private record Node(BlockPos pos, double g, double f) {}
}
