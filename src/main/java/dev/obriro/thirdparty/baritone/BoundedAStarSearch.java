/*
 * Runs a budgeted A* search from a start position over caller-supplied moves and returns the path
 * to the first expanded position the goal predicate accepts. Each reached position maps to one
 * Node holding its best cost, its predecessor and its handle in a BinaryHeapOpenSet ordered by
 * cost plus heuristic. If the budget or the open set runs out first, the path to the expanded node
 * with the lowest heuristic is returned with reachedGoal false.
 */
package dev.obriro.thirdparty.baritone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/**
 * A generic A* search bounded by a node expansion budget.
 */
public final class BoundedAStarSearch {
    public record Move<T>(T destination, double cost) {
    }

    public record Result<T>(List<T> path, boolean reachedGoal, double cost, int expandedNodes) {
        public Result {
            path = List.copyOf(path);
        }
    }

    private static final class Node<T> {
        final T position;
        final double estimatedCostToGoal;
        /**
         * Infinity means no finite path has reached this position yet, and openEntry is null while
         * the node is outside the open set.
         */
        double cost = Double.POSITIVE_INFINITY;
        Node<T> previous;
        BinaryHeapOpenSet.Entry<Node<T>> openEntry;

        Node(T position, double heuristic) {
            this.position = position;
            if (!Double.isFinite(heuristic) || heuristic < 0) {
                throw new IllegalArgumentException("Heuristic must be finite and nonnegative");
            }
            this.estimatedCostToGoal = heuristic;
        }
    }

    private BoundedAStarSearch() {
    }

    public static <T> Result<T> search(
            T start,
            Predicate<T> goal,
            ToDoubleFunction<T> heuristic,
            Function<T, ? extends Iterable<Move<T>>> moves,
            int expansionBudget) {
        Objects.requireNonNull(start);
        Objects.requireNonNull(goal);
        Objects.requireNonNull(heuristic);
        Objects.requireNonNull(moves);
        if (expansionBudget < 1) {
            throw new IllegalArgumentException("Expansion budget must be positive");
        }

        HashMap<T, Node<T>> nodes = new HashMap<>();
        BinaryHeapOpenSet<Node<T>> openSet = new BinaryHeapOpenSet<>();
        Node<T> startNode = new Node<>(start, heuristic.applyAsDouble(start));
        nodes.put(start, startNode);
        startNode.cost = 0;
        startNode.openEntry = openSet.insert(startNode, startNode.estimatedCostToGoal);

        // Keeps the expanded node with the smallest heuristic, with lower cost breaking ties:
        // heuristics 5 then 3 pick the second, and two nodes at 3 with costs 6 and 4 pick cost 4.
        Node<T> closest = startNode;
        int numNodes = 0;
        // The budget counts removals from the open set, including the expansion that reaches the
        // goal.
        while (!openSet.isEmpty() && numNodes < expansionBudget) {
            Node<T> currentNode = openSet.removeLowest();
            currentNode.openEntry = null;
            numNodes++;
            if (goal.test(currentNode.position)) {
                return result(currentNode, true, numNodes);
            }
            if (currentNode.estimatedCostToGoal < closest.estimatedCostToGoal
                    || currentNode.estimatedCostToGoal == closest.estimatedCostToGoal
                    && currentNode.cost < closest.cost) {
                closest = currentNode;
            }
            for (Move<T> move : moves.apply(currentNode.position)) {
                double actionCost = move.cost();
                if (actionCost == Double.POSITIVE_INFINITY) {
                    continue;
                }
                if (!Double.isFinite(actionCost) || actionCost <= 0) {
                    throw new IllegalArgumentException("Movement cost must be positive (infinity marks a blocked move)");
                }
                T destination = Objects.requireNonNull(move.destination());
                // Positions need consistent equals and hashCode, since this map is what merges
                // different routes into one node.
                Node<T> neighbor = nodes.computeIfAbsent(
                        destination,
                        pos -> new Node<>(pos, heuristic.applyAsDouble(pos)));
                double tentativeCost = currentNode.cost + actionCost;
                // Only a strictly cheaper route whose total stays finite is kept, so overflowed
                // sums never enter the heap.
                if (tentativeCost >= neighbor.cost || !Double.isFinite(tentativeCost + neighbor.estimatedCostToGoal)) {
                    continue;
                }
                neighbor.previous = currentNode;
                neighbor.cost = tentativeCost;
                double combinedCost = tentativeCost + neighbor.estimatedCostToGoal;
                // There is no closed set, so an expanded node whose cost improves is inserted
                // again.
                if (neighbor.openEntry != null) {
                    openSet.decreaseKey(neighbor.openEntry, combinedCost);
                } else {
                    neighbor.openEntry = openSet.insert(neighbor, combinedCost);
                }
            }
        }
        // If no expanded node beat the start's heuristic, the path is empty with cost 0 rather
        // than holding just the start.
        return closest == startNode
                ? new Result<>(List.of(), false, 0, numNodes)
                : result(closest, false, numNodes);
    }

    private static <T> Result<T> result(Node<T> end, boolean reachedGoal, int expanded) {
        ArrayList<T> path = new ArrayList<>();
        // Follows previous links back to the start, whose previous is null, then reverses so the
        // list runs from start to end.
        for (Node<T> node = end; node != null; node = node.previous) {
            path.add(node.position);
        }
        Collections.reverse(path);
        return new Result<>(path, reachedGoal, end.cost, expanded);
    }
}
