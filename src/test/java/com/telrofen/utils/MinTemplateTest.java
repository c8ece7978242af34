/*
 * Checks MinTemplate.applyTemplate: {{name}} placeholders are filled from a map, and {{\if
 * name}}…{{\endif}} blocks are kept or dropped, nesting included.
 */
package com.telrofen.utils;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MinTemplateTest {

    @Test
    public void rellenaValoresYCondiciones() {
        Map<String, String> vars = new HashMap<>();
        vars.put("titulo", "Portada");
        // An empty value counts as false, so the <p> block is dropped.
        vars.put("autor", "");
        String html = MinTemplate.applyTemplate(
                "<h1>{{titulo}}</h1>{{\\if autor}}<p>{{autor}}</p>{{\\endif}}{{\\if titulo}}<b>si</b>{{\\endif}}{{nada}}.", vars);
        // {{nada}} has no entry in vars and leaves nothing behind.
        assertEquals("<h1>Portada</h1><b>si</b>.", html);
        // a true condition inside a false one stays out with it
        assertEquals("<p>fin</p>", MinTemplate.applyTemplate(
                "{{\\if autor}}<i>{{\\if titulo}}<b>{{titulo}}</b>{{\\endif}} por {{autor}}</i>{{\\endif}}<p>fin</p>", vars));
    }
}
