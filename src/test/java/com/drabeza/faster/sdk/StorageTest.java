package com.drabeza.faster.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drabeza.faster.sdk.analytics.model.serialization.FasterJsonAdapterFactory;
import com.drabeza.faster.sdk.analytics.persistence.DeviceStore;
import com.drabeza.faster.sdk.services.storage.StorageService;
import com.drabeza.faster.sdk.services.storage.StorageType;
import com.squareup.moshi.Moshi;

import java.io.File;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void storedValuesOutliveARestartAndTheDeviceIdAClearedStore() throws Exception {
        File file = File.createTempFile("faster", ".store");
        StorageService.Storage store = new StorageService.Storage(file);
        store.put("id", "abc");
        store.put("checkpoint", 1234L);
        store.put("gone", "x");
        store.remove("gone");
        StorageService.Storage reopened = new StorageService.Storage(file);
        assertEquals("abc", reopened.get("id"));
        assertEquals(Long.valueOf(1234L), reopened.get("checkpoint"));
        assertNull(reopened.get("gone"));

        StorageService storage = StorageService.Companion.getInstance(RuntimeEnvironment.getApplication());
        Moshi moshi = new Moshi.Builder().add(new FasterJsonAdapterFactory()).build();
        UUID id = new DeviceStore(storage, moshi).getId();
        storage.take(StorageType.SHARED).remove(DeviceStore.DEVICE_ID_KEY);
        storage.take(StorageType.INTERNAL).remove(DeviceStore.DEVICE_ID_KEY);
        assertEquals(id, new DeviceStore(storage, moshi).getId());
    }
}
