/*
 * Builds one nested JSON text with JSONStringer and checks the exact output, that toString gives
 * null until the outer object is closed, and that adding any value afterwards throws
 * JSONException.
 */
package org.json.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;

public class JSONStringerTest {

    @Test
    public void buildsOneJsonText() throws Exception {
        JSONStringer json = new JSONStringer();
        // The (Object) cast selects value(Object), which writes null; 45L is written with no
        // decimal point.
        json.object().key("name").value("Cria \"lite\"").key("build").value(45L).key("tags").array().value(true)
                .value((Object) null).object().key("zoom").value(1.5).endObject().value("x").endArray();
        assertNull(json.toString());
        json.endObject();
        assertEquals("{\"name\":\"Cria \\\"lite\\\"\",\"build\":45,\"tags\":[true,null,{\"zoom\":1.5},\"x\"]}",
                json.toString());
        try {
            json.value("more");
            fail();
        } catch (JSONException e) {
            // one text only
        }
    }
}
