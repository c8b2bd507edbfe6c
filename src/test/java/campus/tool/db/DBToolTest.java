/*
 * Runs DBTool against an H2 in-memory database set up from a schema script, once through main with
 * key=value arguments and otherwise through the constructor and generate. Each table or view
 * yields four sources, entity, entity Base, collection and collection Base, under the folders
 * named in the properties. The tests compile those sources and check which of them a later run
 * rewrites.
 */
package campus.tool.db;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DBTool on the demo schema of stubs/demo-schema.sql.
 */
public class DBToolTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each test passes its own database name, so the in-memory databases of different tests stay
	 * apart. INIT runs the schema script when a connection opens.
	 */
	Properties demo(String database) {
		Properties p = new Properties();
		p.setProperty("db.driver", "org.h2.Driver");
		p.setProperty("db.url", "jdbc:h2:mem:" + database + ";INIT=RUNSCRIPT FROM 'stubs/demo-schema.sql'");
		p.setProperty("db.user", "demo");
		p.setProperty("db.password", "demo");
		p.setProperty("entity.source.folder", folder.getRoot().getPath());
		p.setProperty("collection.source.folder", folder.getRoot().getPath());
		return p;
	}

	File source(String path) {
		return new File(folder.getRoot(), path + ".java");
	}

	@Test
	public void writesFourSourcesForEachTableAndViewThatCompile() throws Exception {
		// started as its user starts it; the URL's value holds a '=' too
		List<String> settings = new ArrayList<String>();
		for (Map.Entry<Object, Object> setting : demo("dbtool").entrySet()) {
			settings.add(setting.getKey() + "=" + setting.getValue());
		}
		DBTool.main(settings.toArray(new String[0]));

		List<String> args = new ArrayList<String>();
		args.add("-d");
		args.add(folder.newFolder("classes").getPath());
		args.add("-cp");
		// The classpath is wherever BaseEntity was loaded from, so the generated sources compile
		// against the library's base classes.
		args.add(new File(BaseEntity.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		for (String name : new String[] {"Orders", "OrderItem", "OrderTotal"}) {
			for (String path : new String[] {"entity/" + name, "entity/" + name + "Base",
					"collection/" + name + "Collection", "collection/" + name + "CollectionBase"}) {
				assertTrue(path, source(path).isFile());
				args.add(source(path).getPath());
			}
		}
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// Diagnostics go to errors, which the assertion shows as its message when the result is
		// not 0.
		int result = ToolProvider.getSystemJavaCompiler().run(null, errors, errors, args.toArray(new String[0]));
		assertEquals(errors.toString(), 0, result);
	}

	@Test
	public void keepsExistingSubclassesUnlessRegenerateAll() throws Exception {
		Properties p = demo("regenerate");
		new DBTool(p).generate();
		String[] paths = {"entity/Orders", "entity/OrdersBase", "collection/OrdersCollection", "collection/OrdersCollectionBase"};
		for (String path : paths) {
			Files.write(source(path).toPath(), "edited".getBytes(StandardCharsets.UTF_8));
		}

		// A second run rewrites only the Base sources; the edited subclasses stay as they were.
		new DBTool(p).generate();
		assertEquals("edited", read("entity/Orders"));
		assertEquals("edited", read("collection/OrdersCollection"));
		assertNotEquals("edited", read("entity/OrdersBase"));
		assertNotEquals("edited", read("collection/OrdersCollectionBase"));

		// With regenerate.all set to true, the subclasses are overwritten too.
		p.setProperty("regenerate.all", "true");
		new DBTool(p).generate();
		assertNotEquals("edited", read("entity/Orders"));
		assertNotEquals("edited", read("collection/OrdersCollection"));
	}

	String read(String path) throws Exception {
		return new String(Files.readAllBytes(source(path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void missingUserOrPasswordIsReported() throws Exception {
		for (String key : new String[] {"db.user", "db.password"}) {
			Properties p = demo("missing");
			p.remove(key);
			try {
				new DBTool(p).generate();
				fail(key);
			} catch (Exception e) {
				assertEquals("Property '" + key + "' must be defined", e.getMessage());
			}
		}
		// Neither run wrote any file, so a missing credential is reported before generation
		// begins.
		assertEquals(0, folder.getRoot().list().length);
	}
}
