/*
 * Builds a Swing tree that is laid out at 900x400 without a window, with buttons and a menu, tabs,
 * a Holder, and a scrolled list and table, and drives it through JWAutomate's lookups and actions.
 * Action commands from buttons and menu items are appended to hits, so the order of hits is
 * checked as one string. Actions pass through the event queue, which flush drains before hits is
 * read. Further tests cover error messages for missing targets, capture with and without a shadow,
 * HTML screenshot dumps, and a JWAutomatable Holder that chooses which of its children are
 * searched.
 */
package dortanix.jwutils.swing;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import utils.files.FileUtil;

public class JWAutomateTest {

	/**
	 * grab and kids let a test switch which children the search sees inside this container.
	 */
	static class Holder extends JPanel implements JWAutomatable {
		boolean grab;
		Component[] kids = new Component[0];
		public boolean grabScreenShotsOfChildren() { return grab; }
		public Component[] getChildComponents() { return kids; }
	}

	/**
	 * Appended on the event thread and read on the test thread after flush.
	 */
	private StringBuffer hits = new StringBuffer();
	private ActionListener logger = new ActionListener() {
		public void actionPerformed(ActionEvent e) { hits.append(e.getActionCommand()).append(';'); }
	};
	private JPanel root = new JPanel(new GridLayout(2, 3));
	private JButton tea = new JButton("Make Tea"), coffee = new JButton("Make Coffee");
	private JTabbedPane tabs = new JTabbedPane();
	private JList list;
	private JTable table = new JTable(3, 2);
	private Holder holder = new Holder();
	private File tmp;

	@Before
	public void setUp() throws Exception {
		tmp = Files.createTempDirectory("jwautomate").toFile();
		JPanel buttons = new JPanel();
		tea.setToolTipText("Boils the kettle");
		coffee.setEnabled(false);
		JMenuBar bar = new JMenuBar();
		JMenu menu = new JMenu("File");
		menu.add("Open").addActionListener(logger);
		menu.add("Quit").addActionListener(logger);
		bar.add(menu);
		buttons.add(tea);
		buttons.add(coffee);
		buttons.add(bar);
		tea.addActionListener(logger);
		coffee.addActionListener(logger);
		tabs.addTab("Alpha", new JLabel("a"));
		tabs.addTab("Beta", new JLabel("b"));
		String[] items = new String[40];
		for (int i=0; i<items.length; i++) items[i] = "Item " + i;
		list = new JList(items);
		holder.add(new JButton("Inside"));
		root.add(buttons);
		root.add(tabs);
		root.add(holder);
		root.add(new JScrollPane(list));
		root.add(new JScrollPane(table));
		root.setSize(900, 400);
		// Gives every child a size without showing a window; the scroll and capture checks depend
		// on these sizes.
		JWAutomate.layoutComponent(root);
	}

	@After
	public void tearDown() {
		FileUtil.deleteDir(tmp);
	}

	private void flush() throws Exception {
		// An empty task on the event thread finishes only after every event queued before it, so
		// the actions queued by hitButton and hitMenu have run once this returns.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
	}

	@Test
	public void automatesAComponentTree() throws Exception {
		// Text is matched as a case-insensitive substring: "make TEA" and "tea" both find "Make
		// Tea", and "bet" finds "Beta".
		assertSame(tea, JWAutomate.findFirst(root, "make TEA", AbstractButton.class));
		assertEquals(1, JWAutomate.findAllTT(root, "kettle", JButton.class).size());
		assertSame(list, JWAutomate.findFirst(root, JList.class));
		JWAutomate.hitButton(root, "tea");
		JWAutomate.hitButtonTT(root, "KETTLE");
		JWAutomate.hitMenu(root, "quit");
		flush();
		// One entry for each call, in call order; the Quit item fires even though its menu was
		// never opened.
		assertEquals("Make Tea;Make Tea;Quit;", hits.toString());

		assertSame(tabs.getComponentAt(1), JWAutomate.hitTab(root, "bet"));
		assertEquals(1, tabs.getSelectedIndex());
		assertEquals(40, JWAutomate.getListSize(root));
		// hitList selects the first item and nextList moves on by one, which gives Item 1.
		JWAutomate.hitList(root);
		JWAutomate.nextList(root);
		assertEquals("Item 1", list.getSelectedValue());
		JWAutomate.hitList(root, "item 17");
		assertEquals(17, list.getSelectedIndex());
		assertEquals(3, JWAutomate.getJTableSize(root));
		JWAutomate.hitJTable(root);
		// Worked example: hitJTable selects row 0, and three steps on a 3-row table go 1, 2, 2, so
		// the selection stops at the last row instead of wrapping.
		for (int i=0; i<3; i++) JWAutomate.nextJTable(root);
		assertEquals(2, table.getSelectedRow());
		JWAutomate.deselectJTable(root);
		assertEquals(0, table.getSelectedRowCount());
		// Deselecting when nothing is selected must not throw.
		JWAutomate.deselectJTable(root); // nothing selected

		// The list's scroll pane is the first one found, because the list is added to root before
		// the table.
		JScrollBar bar = ((JScrollPane)JWAutomate.findFirst(root, JScrollPane.class)).getVerticalScrollBar();
		// Each page moves the value by the visible amount; a call returns false once nothing
		// moves, at the bottom or at the top.
		assertTrue(JWAutomate.scrollDownPage(root));
		assertEquals(bar.getVisibleAmount(), bar.getValue());
		while (JWAutomate.scrollDownPage(root)) {}
		assertEquals(bar.getMaximum() - bar.getVisibleAmount(), bar.getValue());
		while (JWAutomate.scrollUpPage(root)) {}
		assertEquals(0, bar.getValue());

		root.addNotify(); // displayable as in a window: the shadowed capture paints with paintAll
		BufferedImage plain = JWAutomate.capture(tea, false), shadowed = JWAutomate.capture(tea, true);
		int w = tea.getWidth(), mid = tea.getHeight() / 2;
		assertEquals(w, plain.getWidth());
		// The shadowed image is 4 px wider, its content is shifted by 1 px, and the shadow's alpha
		// falls off toward the right edge.
		assertEquals(w + 4, shadowed.getWidth());
		assertEquals(plain.getRGB(w / 2, mid), shadowed.getRGB(w / 2 + 1, mid + 1));
		int a1 = shadowed.getRGB(w + 2, mid) >>> 24, a2 = shadowed.getRGB(w + 3, mid) >>> 24;
		assertTrue(a1 + " " + a2, a1 > a2 && a2 > 0);

		File page = new File(tmp, "dump.html");
		// Every PNG in the dump.html_images folder must be referred to from the page by a relative
		// src and must be readable as an image.
		JWAutomate.dumpScreenshots(new Component[] {root}, page, false, new Class[] {JLabel.class});
		String html = new String(Files.readAllBytes(page.toPath()));
		File[] pngs = new File(tmp, "dump.html_images").listFiles();
		assertTrue(pngs.length > 5);
		for (File png : pngs) {
			assertTrue(html.contains("src='dump.html_images/" + png.getName() + "'"));
			assertNotNull(ImageIO.read(png));
		}
	}

	@Test
	public void missingTargetsAndDisabledButtons() throws Exception {
		String errors = "";
		// A missing target is reported as an Error, not an Exception, and its message names the
		// kind of component searched for.
		try { JWAutomate.hitTab(root, "gamma"); } catch (Error e) { errors += e.getMessage(); }
		try { JWAutomate.hitList(root, "item 99"); } catch (Error e) { errors += e.getMessage(); }
		assertTrue(errors, errors.contains("JTabbedPane") && errors.contains("JList"));
		// The failed search leaves the list's selection untouched.
		assertEquals(-1, list.getSelectedIndex());
		// The coffee button is disabled, so hitting it fires no action.
		JWAutomate.hitButton(root, "coffee");
		flush();
		assertEquals("", hits.toString());
	}

	@Test
	public void searchesCoveredContainersAndPlainAwtContainers() {
		JScrollPane pane = new JScrollPane(new JPanel());
		pane.setBorder(null); // the viewport covers all of it
		JPanel swing = new JPanel(new BorderLayout());
		swing.add(pane);
		Panel awt = new Panel(new BorderLayout());
		awt.add(new JButton("Go"));
		for (Container c : new Container[] {swing, awt}) {
			c.setSize(200, 100);
			JWAutomate.layoutComponent(c);
		}
		assertSame(pane, JWAutomate.findFirst(swing, JScrollPane.class));
		// The pane is found even though its viewport covers every pixel of it; its content fits,
		// so there is no page to scroll.
		assertFalse(JWAutomate.scrollDownPage(swing));
		// The children of a plain AWT Panel are searched as well.
		assertSame(awt.getComponent(0), JWAutomate.findFirst(awt, "go", JButton.class));
	}

	@Test
	public void captureLeavesAHiddenComponentAsItWas() {
		JPanel hidden = new JPanel();
		hidden.add(new JButton("Hidden"));
		hidden.setSize(300, 200);
		hidden.setVisible(false);
		// A hidden component can still be captured, and its visibility and size are put back
		// afterwards.
		assertNotNull(JWAutomate.capture(hidden, false));
		assertFalse(hidden.isVisible());
		assertEquals(new Dimension(300, 200), hidden.getSize());
	}

	@Test
	public void automatableContainersChooseTheirChildren() {
		JButton inside = (JButton)holder.getComponent(0), extra = new JButton("Extra");
		// By default Holder reports grab false and no children, so its real Inside button is never
		// found.
		assertFalse(JWAutomate.findEverything(root).contains(inside));
		holder.grab = true;
		holder.kids = new Component[] {extra};
		// Once switched on, the search uses the children that Holder reports instead of the ones
		// it actually holds.
		assertSame(extra, JWAutomate.findFirst(root, "extra", JButton.class));
		assertTrue(JWAutomate.findEverything(root).contains(extra));
		assertFalse(JWAutomate.findEverything(root).contains(inside));
	}
}
