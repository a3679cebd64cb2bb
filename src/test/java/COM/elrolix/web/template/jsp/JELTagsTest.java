package COM.elrolix.web.template.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import COM.elrolix.EmbeddedJetty;

/** The library's tag library descriptor and its template tags, in a JSP page. */
public class JELTagsTest {

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	/** A JSP web app of the test resources, compiling its pages in scratch. */
	public static WebAppContext jspApp(String sResource, File scratch) {
		// The resource must be on the test classpath, or getResource gives null here.
		WebAppContext app = new WebAppContext(JELTagsTest.class.getResource(sResource).toExternalForm(), "/");
		// Jasper compiles pages into the context's temp dir, here a fresh folder for each test.
		app.setAttribute("javax.servlet.context.tempdir", scratch);
		// the TLD is found in META-INF of the library's classes, as in its jar
		app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/target/classes/?$");
		// Without this initializer and its starter bean, Jasper is not set up and .jsp pages are
		// not compiled.
		app.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		app.addBean(new ServletContainerInitializersStarter(app), true);
		return app;
	}

	@Test
	public void pageDefinesATemplateOnceAndRendersIt() throws Exception {
		WebAppContext app = jspApp("/jelapp", scratch.getRoot());
		try (EmbeddedJetty jetty = new EmbeddedJetty(app)) {
			EmbeddedJetty.Reply reply = jetty.get("/index.jsp");
			assertEquals(reply.body, 200, reply.status);
			assertTrue(reply.body, reply.body.contains("Hello World!"));
			// once="true": the second tag of the same name writes no script
			assertEquals(reply.body, 1, reply.body.split("window\\.JELTemplates\\.greet = ", -1).length - 1);
			// script tags of the template, in any letter case and with attributes, stay inside the script block
			reply = jetty.get("/scripts.jsp");
			// The pattern matches both "<script" and "</script", so 2 means exactly one script
			// block.
			assertEquals(reply.body, 2, reply.body.split("(?i)</?script", -1).length - 1);
		}
	}
}
