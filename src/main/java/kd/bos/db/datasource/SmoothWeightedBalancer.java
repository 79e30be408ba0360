/*
 * Spreads selections across up to 20 weighted targets by smooth weighted round robin. The
 * constructor normalises the list (truncate, cap weights at 100, drop negatives) and precomputes
 * one full cycle of target indices whose length is the sum of the weights. select walks that cycle
 * with an atomic counter, so concurrent callers each take the next slot without locking.
 */
package kd.bos.db.datasource;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bundle.Resources;

class SmoothWeightedBalancer<T> {
    private final AtomicLong round = new AtomicLong(0);

    private final ImmutableList<Item<T>> candidateList;
    private final int[] rounds;

    /**
     * 构造一个轮询均衡模型
     *
     * @param candidateList 应该使用非空List
     */
    public SmoothWeightedBalancer(List<Item<T>> candidateList) {
        if(candidateList == null || candidateList.isEmpty()) {
            this.candidateList = ImmutableList.of();
            this.rounds = new int[0];
        }else {
            this.candidateList = ImmutableList.copyOf(check(candidateList));
            this.rounds = buildRoundIndex(this.candidateList);
        }
    }

    private List<Item<T>> check(List<Item<T>> candidateList) {
        List<Item<T>> limited;
        if(candidateList.size() > 20) {
            // 如果候选者大于20个, 截取前20个
            limited = new ArrayList<>(candidateList.subList(0, 20));
        } else {
            limited = candidateList;
        }

        // 每个元素的权重不能超过100, 大于100的降为100
        ArrayList<Item<T>> checked = new ArrayList<>(limited.size());
        for (Item<T> i : limited) {
            if (i.weight > 100) {
                checked.add(new Item<T>(100, i.target));
            } else if (i.weight < 0) {
                // 小于0的忽略
            } else {
                checked.add(i);
            }
        }

        // A lone remaining item gets weight 1, so even a single weight-0 item forms a valid
        // one-slot cycle.
        if(checked.size() == 1) {
            T target = checked.get(0).target;
            checked.clear();
            checked.add(new Item<T>(1, target));
        }

        return checked;
    }

    private int[] buildRoundIndex(List<Item<T>> candidateList) {
        int[] weights = new int[candidateList.size()];
        for(int i=0; i<candidateList.size(); i++) {
            weights[i] = candidateList.get(i).weight;
        }

        int sum = 0, n = weights.length;
        for (int i = 0; i < n; i++) {
            int w = weights[i];
            if (w < 0) {
                w = 0;
            }
            sum += w;
        }

        // Reached when every remaining weight is 0, including when all items were negative and
        // dropped, so the constructor throws.
        if (sum == 0) {
            throw new IllegalArgumentException(weights.length+Resources.get("bos-dbengine","SmoothWeightedBalancing_0", "份权重不能全<=0"));
        }
        int ret[] = new int[sum];
        //下面是平滑加权轮询算法
        int[] cur_weights = new int[n];
        // Each step adds every weight to its running value, picks the largest (lowest index on
        // ties) and subtracts the total from it. Weights {2,1}: running [2,1] picks 0, leaving
        // [-1,1]; [1,2] picks 1, leaving [1,-1]; [3,0] picks 0, leaving [0,0]. The cycle is
        // [0,1,0], and the running values end back at zero.
        for (int i = 0; i < sum; i++) {
            int index = -1;
            int total = 0;
            for (int j = 0; j < n; j++) {
                cur_weights[j] += weights[j];
                total += weights[j];
                if (index == -1 || cur_weights[index] < cur_weights[j]) {
                    index = j;
                }
            }
            cur_weights[index] -= total;
            ret[i] = index;
        }
        return ret;
    }

    /**
     * 选择一个候选者
     */
    public T select() {
        // An empty input list leaves nothing to pick, so null is returned.
        if(candidateList == null || candidateList.isEmpty()) {
            return null;
        }
        if(candidateList.size() == 1) {
            return candidateList.get(0).target;
        } else {
            long nextRound = round.getAndIncrement();

            int size = rounds.length;
            // With cycle [0,1,0], rounds 0, 1, 2 and 3 pick indices 0, 1, 0 and 0.
            int idx = rounds[(int) (nextRound % size)];

            return candidateList.get(idx).target;
        }
    }

    public static class Item<T> {
        private final int weight;
        private final T target;

        /**
         * 构造一个候选者
         *
         * @param weight 权重(0-100)
         */
        public Item(int weight, T target) {
            this.weight = weight;
            this.target = target;
        }
    }
}
