package com.drabeza.faster.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DispatchBufferTest {

    @Test
    public void handsOnABatchAfterTheWaitOrOnceItIsFull() throws Exception {
        List<List<Integer>> batches = Collections.synchronizedList(new ArrayList<>());
        DispatchBuffer<Integer> buffer = new DispatchBuffer<Integer>(elements -> batches.add(new ArrayList<>(elements)), 3, 300);

        buffer.put(1);
        buffer.put(2);
        assertTrue(batches.isEmpty());
        Thread.sleep(1000);
        assertEquals(Arrays.asList(Arrays.asList(1, 2)), batches);

        buffer.put(3);
        buffer.put(4);
        buffer.put(5);
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4, 5)), batches);
        Thread.sleep(600);
        assertEquals(2, batches.size());
    }
}
