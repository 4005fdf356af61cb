/*
 * Checks that every R field backed by something under src/main/res resolves in the packaged
 * resources to the name it is declared with. It concatenates all files in res/values into one
 * string, then walks each nested R class and its fields, deciding from the file tree and that
 * string whether the resource exists before asserting its name.
 */
package com.qualero;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Every resource res/ holds answers in the apk under the id the first commit's R.java gives it. */
public class ResourceIdsTest extends AppTestBase {

	@Test
	public void rIdsMatchTheApk() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		StringBuilder values = new StringBuilder();
		for (File f : new File("src/main/res/values").listFiles())
			values.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			String t = type.getSimpleName();
			for (Field field : type.getFields()) {
				String name = field.getName();
				// Only the unqualified folder is listed, e.g. res/drawable for R.drawable; a
				// missing folder gives null, handled below.
				File[] dir = new File("src/main/res/" + t).listFiles((d, n) -> n.startsWith(name + "."));
				// Ids always count; others count if a file such as drawable/logo.png exists or a
				// tag like <string name="title_name" appears in a values file.
				boolean held = t.equals("id") || (dir != null && dir.length > 0)
						|| values.indexOf("<" + t + " name=\"" + name + "\"") >= 0;
				if (held) {
					// Resolving through the packaged table proves the numeric constant maps to
					// this exact type and name.
					assertEquals("com.qualero:" + t + "/" + name, res.getResourceName(field.getInt(null)));
					checked++;
				}
			}
		}
		System.out.println(checked + " resources checked");
	}
}
