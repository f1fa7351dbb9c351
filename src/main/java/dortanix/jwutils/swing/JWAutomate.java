/*
 * Finds, drives and screenshots Swing components for automated UI runs. The searches start at a
 * parent component and reach a JFrame through its root and glass panes. findAll collects visible,
 * non-label JComponents matched by type, text or tooltip, and reaches children by sampling a
 * 10-pixel grid of points. findEverything collects every JComponent child by child, including tab
 * pages. JWAutomatable containers can stop either descent or add their own child list. The action
 * helpers take the first match to select table or list rows, scroll pages, pick tabs, or queue
 * button and menu clicks on the Swing event thread. dumpScreenshots paints each found component,
 * drops blank or duplicate images by SHA-256 of the PNG bytes, and writes an HTML page that links
 * the saved PNGs.
 */
package dortanix.jwutils.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import utils.files.FileUtil;
import utils.progtools.Cache;
import utils.swing.borders.SimpleShadowBorder;

/**
* A simple helper class for automating Swing user interfaces
*/
public class JWAutomate {

	/* ======================================
	   UTILITY HELPER FUNCTIONS
	   ====================================== */

  private static boolean isBlank(int[] data) {
    // An empty array counts as blank. Otherwise an image is blank when every pixel equals the
    // first one, for example a capture painted in one solid colour.
    if(data.length==0) return true;
    int initial = data[0];
    for(int z=0;z<data.length;z++) {
      if(data[z]!=initial) {
        return false;
      }
    }
    return true;
  }

	/**
	 * Returns the digest of dat as lowercase hex, two characters per byte, or null if the digest
	 * cannot be computed.
	 */
	private static String hash(byte[] dat) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(dat);
			dat = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<dat.length; i++)
				sb.append(Integer.toString((dat[i]&0xff) + 0x100, 16).substring(1));
			return sb.toString();
		} catch(Exception e) {
			return null;
		}
	}

  /** Add a CellRendererPane to the given container and return it */
	private static CellRendererPane getCellRendererPane(Container parent) {
		// The new pane becomes a child of parent and stays in its component list after this
		// returns.
		CellRendererPane shell = new CellRendererPane();
		parent.add(shell);
		return shell;
	}

  /** Capture screenshots of all swing components beneath [comps] into an HTML page at [dest] */
	public static void dumpScreenshots(Component[] comps, File dest, boolean visibleOnly, Class[] theseDontMatter)
		throws FileNotFoundException, IOException {

		// Holds the hashes of PNGs already written, so a component that renders byte-for-byte like
		// an earlier one gets no second row.
		Cache done = new Cache("JWAutomate",30000);

		ArrayList<JComponent> all = new ArrayList<JComponent>();
		// visibleOnly uses findAll, which skips hidden components and JLabels and reaches children
		// by grid sampling. Otherwise findEverything collects every JComponent, including hidden
		// ones and all tab pages.
		if(visibleOnly) {
			for(int i=0;i<comps.length;i++) {
				all.addAll(JWAutomate.findAll(comps[i],JComponent.class));
			}
		}else{
			for(int i=0;i<comps.length;i++) {
				all.addAll(JWAutomate.findEverything(comps[i]));
			}
		}

		// Images go in a sibling directory named after dest plus "_images", e.g. out.html leads to
		// out.html_images.
		File imgs = new File(dest.getParentFile(),dest.getName()+"_images");

		PrintStream pout = new PrintStream(new FileOutputStream(dest));
		pout.println("<html>");
		pout.println("<body style='font-family:sans-serif'>");
		pout.println("<h2>JWAutomate Component Screenshots "+(new Date())+"</h2>");
		System.out.println("Capturing PNGs for "+all.size()+" components");

		pout.println("<table border='0' cellpadding='6' cellspacing='7' width='100%'>");

		for(int i=0;i<all.size();i++) {
			JComponent component = all.get(i);
			boolean ignore = false;
			// Only an exact class match is ignored; subclasses of a listed class are still
			// captured.
			if(theseDontMatter!=null) {
				for(Class c : theseDontMatter) {
					if(c==component.getClass()) {
						ignore = true;break;
					}
				}
				if(ignore) continue;
			}
			// capture returns null for zero-sized, single-colour or failed paints, so such
			// components get no row.
			BufferedImage bimg = JWAutomate.capture(all.get(i),false);
			if(bimg==null) {
				continue;
			}
			
			// Only the displayed width is capped at 1000 pixels; the img tag scales wider
			// screenshots down while the PNG keeps its full size.
			int W = bimg.getWidth();
			if(W>1000) W = 1000;

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			try {
				ImageIO.write(bimg,"PNG",bout);
			} catch(Exception e) {
				e.printStackTrace();
				continue;
			}
			byte[] png = bout.toByteArray();
			bout = null;

			// The hash is recorded only after the PNG was encoded, so components whose encoding
			// failed never block later ones.
			String hash = hash(png);
			if(done.containsKey(hash)) 
				continue;
			else
				done.addToCache(hash,hash);

			// The file name uses the index in the combined list, so the numbering has gaps where
			// components were skipped.
			File image = new File(imgs,"image"+i+".png");
			try {
				FileUtil.writeFile(image.getAbsolutePath(),png);
			} catch(IOException e) {
				// The page stream is closed before rethrowing, which leaves a partly written HTML
				// file.
				pout.close();
				throw e;
			}
			
			pout.println("<tr><td align='center' style='background:#E0E0EE'>");
			// The src path is relative to dest's directory and is joined with File.separator, so
			// its separator follows the platform.
			pout.println("<img width='"+W+"' border='0' src='"+imgs.getName()+File.separator+image.getName()+"'>");
			pout.println("</td></tr>");

		}

		pout.println("</table>");

		pout.println("</body>");
		pout.println("</html>");
		pout.close();
	}

	/**
	 * Lays out c first and then each descendant, top down, so children are laid out from bounds
	 * their parent has just set. The AWT tree lock keeps the hierarchy from changing mid-walk.
	 */
	public static void layoutComponent(Component c) {
		synchronized(c.getTreeLock()) {
			c.doLayout();
			if(c instanceof Container) {
				for(Component child : ((Container)c).getComponents()) {
					layoutComponent(child);
				}
			}
		}
	}

  /** Paint and capture the contents of a specific swing component into an image */
  public static BufferedImage capture(Component comp, boolean shadow) {
		try {
			// Nothing can be painted at zero width or height, and a zero-sized BufferedImage
			// cannot be created, so null is returned.
			if(comp.getWidth()==0||comp.getHeight()==0) {
				return null;
			}
			System.out.println("Capturing "+comp+" "+comp.getWidth()+" x "+comp.getHeight());
	    // A shadow adds 4 pixels on each axis: a one-pixel offset at the top and left plus room
	    // for the border at the right and bottom.
	    int extra = 4; if(!shadow) extra = 0;
			// A hidden component is made visible and given its preferred size just long enough to
			// paint; the finally block undoes this.
			boolean hidden = !comp.isVisible();
			Dimension size = comp.getSize();
			try {
				if(hidden) {
					comp.setVisible(true);
					comp.setSize(comp.getPreferredSize());
					layoutComponent(comp);
				}
			  // For a hidden component the image uses the preferred size set above, not the size
			  // it had before.
			  BufferedImage bimg = new BufferedImage(comp.getWidth()+extra,comp.getHeight()+extra,BufferedImage.TYPE_INT_ARGB);
			  Graphics g = bimg.getGraphics();

				// SHOW SHADOW?
				if(shadow) {
					// Painting through a sub-graphics translated by (1,1) leaves a one-pixel
					// margin for the shadow border.
					Graphics inner = g.create(1,1,comp.getWidth(),comp.getHeight());
					comp.paintAll(inner);
					inner.dispose();
					// Only the component area is tested, starting at (1,1) with the component's
					// own width and height. The test runs before the border is drawn, since the
					// border would make any image non-blank.
					int[] data = bimg.getRGB(1, 1, bimg.getWidth()-extra, bimg.getHeight()-extra, null, 0, bimg.getWidth()-extra);
	        if(isBlank(data)) {
						g.dispose();
						return null;
					}
					SimpleShadowBorder ssb = new SimpleShadowBorder(false);
					// The border is painted over a (w+1) x (h+1) area, outside the component's
					// pixels, and is given no component.
					ssb.paintBorder(null,g,0,0,comp.getWidth()+1,comp.getHeight()+1);
				} else {
					// Without a shadow the component is painted at the origin with paint rather
					// than paintAll, and the whole image is tested for blankness.
					comp.paint(g);
					int[] data = bimg.getRGB(0, 0, bimg.getWidth(), bimg.getHeight(), null, 0, bimg.getWidth());
	        if(isBlank(data)) {
						g.dispose();
						return null;
					}
				}

		    g.dispose();
			  return bimg;
			} catch(Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// Runs on every return path: it restores the original size, lays the component out
				// again and hides it.
				if(hidden) {
					comp.setSize(size);
					layoutComponent(comp);
					comp.setVisible(false);
				}
			}
		} catch(OutOfMemoryError e) {
			return null;
		}
	}
	
	
	/** Search for components with the specified type */
	public static JComponent findFirst(Component parent, Class type) { return findFirst(parent,null,type); }
	
	/** Search for components with the specified type */
	public static ArrayList<JComponent> findAll(Component parent, Class type) { return findAll(parent,null,type); }
	
	/**
	 * Matches text as a case-insensitive substring of the text found by getTextOf. The first
	 * result follows the order in which findAll's grid walk reaches components.
	 */
	public static JComponent findFirst(Component parent,String text, Class type) {
		ArrayList<JComponent> comps = new ArrayList<JComponent>();
		findAll(parent,text,null,type,comps);
		if(comps.size()==0) return null;
		return comps.get(0);
	}
	
	/**
	 * Same search as findFirst, but it matches the tooltip text instead of the component text.
	 */
	public static JComponent findFirstTT(Component parent,String text, Class type) {
		ArrayList<JComponent> comps = new ArrayList<JComponent>();
		findAll(parent,null,text,type,comps);
		if(comps.size()==0) return null;
		return comps.get(0);
	}
	
	public static ArrayList<JComponent> findAll(Component parent,String text, Class type) {
		ArrayList<JComponent> comps = new ArrayList<JComponent>();
		findAll(parent,text,null,type,comps);
		return comps;
	}
	public static ArrayList<JComponent> findAllTT(Component parent,String text, Class type) {
		ArrayList<JComponent> comps = new ArrayList<JComponent>();
		findAll(parent,null,text,type,comps);
		return comps;
	}
	
	public static void deselectJTable(Component parent) {
		// Needs a JTable in parent's tree; if there is none, findFirst returns null and the next
		// call throws NullPointerException.
		JTable table = (JTable)JWAutomate.findFirst(parent,null,JTable.class);
		int[] rows = table.getSelectedRows();
		if(rows.length==0) return;
		// Sorting and then removing from the lowest to the highest selected index clears the whole
		// span, so a non-contiguous selection is cleared too.
		Arrays.sort(rows);
		table.removeRowSelectionInterval(rows[0], rows[rows.length-1]);
	}
	public static void hitJTable(Component parent) {
		JTable table = (JTable)JWAutomate.findFirst(parent,null,JTable.class);
		// Selects row 0 only; an empty table makes setRowSelectionInterval throw
		// IllegalArgumentException.
		table.setRowSelectionInterval(0,0);
	}
	public static int getJTableSize(Component parent) {
		JTable table = (JTable)JWAutomate.findFirst(parent,null,JTable.class);
		return table.getRowCount();
	}
	public static void nextJTable(Component parent) {
		JTable table = (JTable)JWAutomate.findFirst(parent,null,JTable.class);
		// getSelectedRow is -1 when nothing is selected, so N+1 selects row 0. Past the last row
		// the exception is swallowed and the selection stays unchanged.
		int N = table.getSelectedRow();
		try {
			table.setRowSelectionInterval(N+1,N+1);
		}catch(Exception e) {
		}
	}
	
	public static boolean scrollDownPage(Component parent) {
		JScrollPane pane = (JScrollPane)JWAutomate.findFirst(parent,null,JScrollPane.class);
		JScrollBar bar = pane.getVerticalScrollBar();
		// One page is the scroll bar's visible amount.
		int v = bar.getVisibleAmount();
		// The largest value the bar accepts is maximum minus visible amount. E.g. with maximum
		// 1000, visible 200 and value 700, limit is 800 and the new value is min(800, 900) = 800,
		// so the call returns true. The next call at 800 returns false.
		int limit = bar.getMaximum()-bar.getVisibleAmount();
		if(bar.getValue()<limit) {
			bar.setValue( Math.min( limit, bar.getValue()+v ) );
			return true;
		}
		return false;
	}
	
	public static boolean scrollUpPage(Component parent) {
		JScrollPane pane = (JScrollPane)JWAutomate.findFirst(parent,null,JScrollPane.class);
		JScrollBar bar = pane.getVerticalScrollBar();
		int v = bar.getVisibleAmount();
		int limit = 0;
		if(bar.getValue()>limit) {
			// Clamped at 0, e.g. value 150 with visible 200 moves to 0 and returns true.
			bar.setValue( Math.max( limit, bar.getValue()-v ) );
			return true;
		}
		return false;
	}
	
	public static void hitButton(Component parent,String text) {
		// The click is queued and happens after this returns. If nothing matches, a null button is
		// queued and run throws NullPointerException on the event thread.
		doThreadedClick((AbstractButton)JWAutomate.findFirst(parent,text,AbstractButton.class));
	}
	public static void hitButtonTT(Component parent,String text) {
		doThreadedClick((AbstractButton)JWAutomate.findFirstTT(parent,text,AbstractButton.class));
	}
	
	/**
	 * An interruption is swallowed, so the method can return before millis have passed.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		}catch(Exception e) {
		}
	}

	public static void sleepMins(double mins) {
		try {
			// Converts minutes to milliseconds, e.g. 0.5 gives 30000; fractions of a millisecond
			// are truncated.
			Thread.sleep((long)(mins*60l*1000l));
		}catch(Exception e) {
		}
	}
	
	public static Component hitTab(Component parent,String text) {
		// Only the first JTabbedPane that findFirst reaches is searched.
		JTabbedPane pane = (JTabbedPane)JWAutomate.findFirst(parent,null,JTabbedPane.class);
		int tabs = pane.getTabCount();
		for(int i=0;i<tabs;i++) {
			String tabtext = pane.getTitleAt(i);
			pane.getIconAt(i);
			// The first tab whose title contains text, ignoring case, is selected, and that tab's
			// content component is returned.
			if(tabtext.toLowerCase().indexOf(text.toLowerCase())!=(-1)) {
				pane.setSelectedIndex(i);
				return pane.getSelectedComponent();
			}
		}
		throw new Error("Couldn't find tab in first JTabbedPane :(");
	}
	
	public static void hitMenu(Component parent,String text) {
		// Lowercased once so every comparison below ignores case.
		text = text.toLowerCase();

		// When parent holds a JMenu, only that menu's direct components are tried, and a miss
		// falls through to the Error below.
		JMenu menu = (JMenu)JWAutomate.findFirst(parent,null,JMenu.class);
		if(menu!=null) {
			Component[] menus = menu.getMenuComponents();
			for(int i=0;i<menus.length;i++) {
				if(menus[i] instanceof JMenuItem) {
					JMenuItem item = (JMenuItem)menus[i];
					String s = "";
					try {
						// Errors while reading an item's text are ignored, and the item is
						// compared with an empty string.
						s = getTextOf((JComponent)menus[i]);
					}catch(Exception e) {
					}
					if(s.toLowerCase().contains(text)) {
						doThreadedClick(item);
						return;
					}
				}
			}
		}else{
			JPopupMenu popup = null;
			
			// With no JMenu, a popup is looked for first in the components of every window from
			// both lists (a window may appear in both), then in parent's tree, then by a full
			// descent for a visible popup.
			Window[] wins1 = Window.getWindows();
			Window[] wins2 = Window.getOwnerlessWindows();
			Window[] wins = new Window[wins1.length+wins2.length];
			System.arraycopy(wins1,0,wins,0,wins1.length);
			System.arraycopy(wins2,0,wins,wins1.length,wins2.length);
			for(int i=0;i<wins.length;i++) {
				System.out.println("[JWAutomate] Window "+i+" of "+wins.length+": "+wins[i]);
				Component[] comps = wins[i].getComponents();
				for(int z=0;z<comps.length;z++) {
					System.out.println("[JWAutomate] Win Component "+z+" of "+comps.length+": "+comps[z]);
					// findFirst goes through findAll, so only a visible JPopupMenu is returned
					// here.
					popup = (JPopupMenu)findFirst(comps[z],null,JPopupMenu.class);
					if(popup!=null) break;
				}
				if(popup!=null) break;
			}
			if(popup==null)
				popup = (JPopupMenu)findFirst(parent,null,JPopupMenu.class);
			
			if(popup==null) popup = getFirstVisiblePopupMenu(parent);
			
			if(popup!=null) {
				// Inside the popup, the first visible button whose text contains text is clicked.
				// If none matches, null is queued as in hitButton.
				AbstractButton button = (AbstractButton)JWAutomate.findFirst(popup,text,AbstractButton.class);
				doThreadedClick(button);
				return;
			}
		}
		// Reached when the JMenu has no matching item, or when no popup was found at all.
		throw new Error("Couldn't find JMenuItem in first JMenu :(");
	}

	public static void hitList(Component parent) {
		JList list = (JList)JWAutomate.findFirst(parent,null,JList.class);
		ListModel model = list.getModel();
		int size = model.getSize();
		// An empty list leaves the selection untouched.
		if(size>0) {
			list.setSelectedIndex(0);
		}
	}

	public static int getListSize(Component parent) {
		JList list = (JList)JWAutomate.findFirst(parent,null,JList.class);
		ListModel model = list.getModel();
		return model.getSize();
	}

	public static void nextList(Component parent) {
		JList list = (JList)JWAutomate.findFirst(parent,null,JList.class);
		ListModel model = list.getModel();
		model.getSize();
		// getSelectedIndex is -1 with nothing selected, so the first call selects index 0. JList
		// ignores an index at or past the model size, so the last item stays selected.
		list.setSelectedIndex(list.getSelectedIndex()+1);
	}

	public static void hitList(Component parent,String text) {
		text = text.toLowerCase();
		JList list = (JList)JWAutomate.findFirst(parent,null,JList.class);
		ListModel model = list.getModel();
		int size = model.getSize();
		for(int i=0;i<size;i++) {
			// Elements are compared through their string form; a null element becomes "null".
			String item = ""+model.getElementAt(i);
			if(item.toLowerCase().contains(text)) {
				list.setSelectedIndex(i);
				return;
			}
		}
		throw new Error("Couldn't find matching item in first JList :(");
	}
	
	/**
	 * Depth-first search for the first visible JPopupMenu. A popup that is not visible ends that
	 * branch without looking inside it.
	 */
	private static JPopupMenu getFirstVisiblePopupMenu(Component c) {
		if(c instanceof JPopupMenu) {
			JPopupMenu menu = (JPopupMenu)c;
			if(menu.isVisible()) {
				return menu;
			}
			return null;
		}
		JPopupMenu menu = null;
		// A JFrame is searched through its root pane first, then its glass pane.
		if(c instanceof JFrame) {
			JFrame jf = (JFrame)c;
			menu = getFirstVisiblePopupMenu(jf.getRootPane());
			if(menu==null) {
				menu = getFirstVisiblePopupMenu(jf.getGlassPane());
			}
		}else if(c instanceof Container) {
			Container cc = (Container)c;
			Component[] comps = cc.getComponents();
			for(int i=0;i<comps.length;i++) {
				// After a match, the null check skips the remaining siblings.
				if(menu==null) menu = getFirstVisiblePopupMenu(comps[i]);
			}
			return menu;
		}
		return menu;
	}
	
	private static void doThreadedClick(AbstractButton button) {
		// ButtonClick extends Thread, but no thread is started; invokeLater runs its run method on
		// the Swing event thread.
		SwingUtilities.invokeLater(new ButtonClick(button));
	}
	
	static private class ButtonClick extends Thread {
		AbstractButton button;
		public ButtonClick(AbstractButton button) {
			this.button = button;
		}
		public void run() {
			// A disabled button is not clicked; a stack trace is printed instead.
			if(!button.isEnabled()) {
				new Exception("Target button is not enabled!").printStackTrace();
			}else{
				button.doClick();
			}
		}
	}

	/* ============================
	    SECTION ON CLICKING 
	   ============================ */
	   
	/** Introspectively call a declared "getText" or "getLabel" method if one is available */
	private static String getTextFor(JComponent jc,Class clazz) {
		// Only methods declared on clazz itself are checked; getTextOf walks the superclasses. The
		// first no-argument getText or getLabel found wins, and a null result becomes "null".
		Method[] methods = clazz.getDeclaredMethods();
		try {
			for(int i=0;i<methods.length;i++) {
				Method m = methods[i];
				if ( m.getName().equals("getText") && m.getParameterTypes().length==0 ) {
					return ""+m.invoke(jc);
				} else
				if ( m.getName().equals("getLabel") && m.getParameterTypes().length==0 ) {
					return ""+m.invoke(jc);
				}
			}
			return "";
		} catch(Exception e) {
		}
		return "";
	}
	
	/** Attempt to retrieve the text associated with a particular swing component */
	private static String getTextOf(JComponent jc) {
		// Walks from the runtime class up to Object and returns the first non-empty text. E.g.
		// JButton declares neither method, so the walk reaches AbstractButton.
		Class clazz = jc.getClass();
		while(clazz!=null) {
			String s = getTextFor(jc,clazz);
			if(s.length()>0) return s;
			clazz = clazz.getSuperclass();
		}
		return "";
	}
	
	/** Click a component by sending a fake AWT mouse event */
	private static void clickComponent(JComponent target) throws Exception {
		System.out.println("Clicking "+target);
		// The point is the centre of the bounds rectangle, which getBounds gives in the parent's
		// coordinate space.
		Rectangle r = target.getBounds();
		Point p = new Point((int)r.getCenterX(),(int)r.getCenterY());
		MouseEvent press = new MouseEvent(target, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, p.x, p.y, 1, false);
		MouseEvent release = new MouseEvent(target, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, p.x, p.y, 1, false);
		MouseEvent clicked = new MouseEvent(target, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, p.x, p.y, 1, false);

		MouseListener[] mls = target.getMouseListeners();
		System.out.println(""+mls.length+" mouse listeners");
		// The full press, release and click sequence is sent once per listener, by dispatch, by
		// reflective processMouseEvent and by direct calls to that listener. A component with no
		// mouse listeners gets no events.
		for(int i=0;i<mls.length;i++) {
			target.dispatchEvent(press);
			target.dispatchEvent(release);
			target.dispatchEvent(clicked);
			// processMouseEvent is protected on Component, so setAccessible is needed to invoke it
			// from here.
			Method m = Component.class.getDeclaredMethod("processMouseEvent",new Class[] { MouseEvent.class });
			m.setAccessible(true);
			m.invoke(target,new Object[] { press });
			m.invoke(target,new Object[] { release });
			m.invoke(target,new Object[] { clicked });
			mls[i].mousePressed(press);
			mls[i].mouseReleased(release);
			mls[i].mouseClicked(clicked);
		}
	}
	
	/** Hit the first matching visible component */
	private static void click(Component parent,String text) {
		// A null type accepts any component. If nothing matches, jc is null and getClass throws
		// NullPointerException.
		JComponent jc = findFirst(parent,text,null);
		if(jc instanceof AbstractButton) {
			doThreadedClick((AbstractButton)jc);
		} else {
			System.out.println("[JWAutomation] Not sure how to click a "+jc.getClass().getName());
		}
	}
	
	/** Dump a specific container and all of its children, recursively, to STDOUT */
	private static void dumpAll(Component c,String s) {
		// Each nesting level adds "--" to the prefix.
		System.out.println(s+c);
		if(c instanceof JFrame) {
			JFrame jf = (JFrame)c;
			dumpAll(jf.getRootPane(),s+"--");
			dumpAll(jf.getGlassPane(),s+"--");
		}else if(c instanceof Container) {
			Container cc = (Container)c;
			Component[] comps = cc.getComponents();
			for(int i=0;i<comps.length;i++) {
				dumpAll(comps[i],s+"--");
			}
			return;
		}
	}
	
	// ===============================
	//			     SECTION ON SEARCHING
	// ===============================

	
	/** Find all possible components */
	public static ArrayList<JComponent> findEverything(Component c) {
		ArrayList<JComponent> list = new ArrayList<JComponent>();
		findEverything(c,list);
		return list;
	}

	/** Find all possible components */
	public static  void findEverything(Component c,ArrayList<JComponent> list) {
		// Null children, such as an absent glass pane, are skipped.
		if(c==null) return;
		if(c instanceof JComponent) {
			list.add((JComponent)c);
		}
		// Tab pages are reached through getComponentAt even when not selected. They are also
		// children of the pane, so the container walk below can add them a second time.
		if(c instanceof JTabbedPane) {
			JTabbedPane tabs = (JTabbedPane)c;
			for(int i=0;i<tabs.getTabCount();i++) {
				System.out.println("Searching "+tabs.getComponentAt(i));
				findEverything(tabs.getComponentAt(i),list);
			}
		}
		if(c instanceof JFrame) {
			JFrame jf = (JFrame)c;
			findEverything(jf.getRootPane(),list);
			findEverything(jf.getGlassPane(),list);
		}else if(c instanceof Container) {
			Container cc = (Container)c;

			// A JWAutomatable container can stop the descent, or replace its AWT children with its
			// own list.
			boolean recurse = true;
			
			JWAutomatable automatable = null;
			if(cc instanceof JWAutomatable) { 
				automatable = (JWAutomatable)cc;
				recurse = automatable.grabScreenShotsOfChildren();
			}
			
			if(recurse) {
				if(automatable!=null) {
					for(Component child : automatable.getChildComponents()) {
						findEverything(child,list);
					}
				}else{
						Component[] comps = cc.getComponents();

						for(int i=0;i<comps.length;i++) {
							findEverything(comps[i],list);
						}
				}
			}
			
		}
	}
	
	/** Find components with the specified text and/or type */
	private static void findAll(Component parent,String text,String tooltip,Class type, ArrayList<JComponent> comps) {
		// The JFrame itself is never collected, only matches under its two panes.
		if(parent instanceof JFrame) {
			findAll(((JFrame)parent).getRootPane(),text,tooltip,type,comps);
			findAll(((JFrame)parent).getGlassPane(),text,tooltip,type,comps);
			return;
		}
		if(text!=null) text = text.toLowerCase();
		if(tooltip!=null) tooltip = tooltip.toLowerCase();
		Class clazz = parent.getClass();
		if(type==null||type.isAssignableFrom(clazz)) {
			if(parent instanceof JComponent) {
				JComponent jc = (JComponent)parent;
				// JLabels are never collected, but their children are still searched below.
				if((jc instanceof JLabel)) {
				}else if(jc.isVisible()) {
					if(text!=null) {
						String jctext = getTextOf(jc);
						if(jctext.toLowerCase().indexOf(text)!=(-1)) {
							System.out.println("[JWAutomation] Found "+jc);
							// contains stops a component reached by two paths from being added
							// twice.
							if(!comps.contains(jc))
							comps.add(jc);
						}
					}else if(tooltip!=null) {
						String jctext = jc.getToolTipText();
						if((jctext!=null)&&jctext.toLowerCase().indexOf(tooltip)!=(-1)) {
							System.out.println("[JWAutomation] Found "+jc);
							if(!comps.contains(jc))
							comps.add(jc);
						}
					}else{
						System.out.println("[JWAutomation] Found "+jc);
						if(!comps.contains(jc))
						comps.add(jc);
					}
				}
			}
		}
		
		// A new cache for each call, so it only removes repeats within this component's own grid
		// walk.
		Cache seen = new Cache("JWAutomation",500);
		
		int width = parent.getWidth();
		int height = parent.getHeight();
		// Samples every 10 pixels, e.g. width 35 gives x = 0, 10, 20, 30. A child that covers no
		// sample point is never reached.
		int GRAN = 10; // SAMPLE PIXELS
		
		boolean recurse = true;
		
		JWAutomatable automatable = null;
		if(parent instanceof JWAutomatable) { 
			automatable = (JWAutomatable)parent;
			recurse = automatable.grabScreenShotsOfChildren();
		}
		
		if(recurse) {
			// TRAVERSE THIS COMPONENT BY SAMPLING A GRID OF POINTS
			for(int y=0;y<height;y+=GRAN) {
				for(int x=0;x<width;x+=GRAN) {
					Component sub = ((Container)parent).findComponentAt(x,y);
					// step down one level at a time, so that containers covered by their children are searched too
					while(sub!=null && sub!=parent && sub.getParent()!=parent) sub = sub.getParent();
					if(sub==parent) continue;
					// Non-Swing AWT children are not searched.
					if(!(sub instanceof JComponent)) continue;
					if(seen.containsKey(sub)) continue;
					seen.addToCache(sub,sub);
					findAll(sub,text,tooltip,type,comps);
				}
			}
			
			
			if(automatable!=null) {
				// Children supplied by the JWAutomatable are searched even if no grid point hit
				// them; those the grid already reached are skipped.
				for(Component child : automatable.getChildComponents()) {
					if(seen.containsKey(child)) continue;
					seen.addToCache(child,child);
					findAll(child,text,tooltip,type,comps);
				}
			}		
			
		}
	}
}
