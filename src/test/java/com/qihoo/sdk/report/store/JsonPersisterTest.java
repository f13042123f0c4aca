package com.qihoo.sdk.report.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class JsonPersisterTest {

    @Test
    public void valuesOutliveTheInstanceThatPutThem() throws Exception {
        JsonPersister.getInstance().put("launches", 3L).put("player", "ann");
        Constructor<JsonPersister> constructor = JsonPersister.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        JsonPersister again = constructor.newInstance();
        assertEquals(Long.valueOf(3L), again.getLong("launches"));
        assertEquals("ann", again.getString("player"));
        assertNull(again.getString("missing"));
    }
}
