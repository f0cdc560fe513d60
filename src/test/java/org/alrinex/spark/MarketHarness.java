package org.alrinex.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.alrinex.ofs.OFSGateway;
import org.alrinex.spark.ui.svm.abc.AHomePane;
import org.alrinex.spark.ui.svm.abc.ATabManager;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.PluginManager;
import org.jivesoftware.spark.SparkManager;

/**
 * Starts the market the way a user does, for the UI tests: the OFS
 * gateway stand-in on a free loopback port (tossing only when told), a copy
 * of the shipped wallet.properties pointed at it, and both plug-ins loaded
 * through the Spark stand-in. The user's actions go through the buttons,
 * fields, lists and tables the market tab shows, on the event thread; the
 * checks wait, bounded, for the replies. Every popup is closed by a watcher
 * that keeps what it told the user; a popup no test looked at fails the test.
 */
final class MarketHarness implements AutoCloseable
{
    /** Title of the Holdings screen, where a login lands */
    static final String HOLDINGS = "Holdings for your account, including tranches";
    /** Label of the PIN field on the login tab */
    static final String PIN = "Enter or select your PIN:";

    /**
     * One bound for every wait, poll and event-thread job in the harness.
     */
    private static final long WAIT_MS = 20000L;
    /**
     * Static and shared by all harnesses. The watcher adds to it on the event thread while tests
     * read and remove, hence a copy-on-write list.
     */
    private static final List<String> POPUPS = new CopyOnWriteArrayList<String>();

    /**
     * A single watcher for the whole JVM. As a daemon it never keeps the JVM alive after the
     * tests.
     */
    static
    {
        Thread watcher = new Thread(MarketHarness::closePopups, "popup-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Saved before the constructor changes them, so close can put them back.
     */
    private final TimeZone m_Zone = TimeZone.getDefault();
    private final Locale m_Locale = Locale.getDefault();
    private final AtomicInteger m_Sent = new AtomicInteger();
    /**
     * Written by the interceptor on the sending thread and by the listener on the connection's
     * reader thread, hence a concurrent set.
     */
    private final Set<String> m_Unanswered = ConcurrentHashMap.newKeySet();
    private OFSGateway m_Gateway;
    private Path m_Settings;
    private Component m_Tab;

    /**
     * Starts the gateway and the plug-ins, and waits for the login tab.
     */
    MarketHarness() throws Exception
    {
        this(null);
    }

    /**
     * Starts the gateway and the plug-ins with this wallet password for the
     * gateway (null: the shipped one, and waits for the login tab).
     */
    MarketHarness(String password) throws Exception
    {
        // toss Ids are UTC: a zone away from it shows any slip
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // A US locale keeps decimal points in the numbers the panes format and the tests compare.
        Locale.setDefault(Locale.US);
        // Drops popups left by an earlier harness so they are not charged to this one.
        POPUPS.clear();
        try
        {
            Properties gw = load("stubs/gateway.properties");
            // Port 0 lets the system pick a free port; getPort gives the real one after start.
            gw.setProperty("port", "0");
            // Tosses happen only when a test calls toss().
            gw.setProperty("toss.auto", "false");
            m_Gateway = new OFSGateway(gw);
            m_Gateway.start();
            Properties wallet = load("wallet.properties");
            wallet.setProperty("ofs.port", Integer.toString(m_Gateway.getPort()));
            if (password != null)
            {
                wallet.setProperty("ofs.password", password);
            }
            // The settings go to a temporary copy, so the shipped file is never changed; close
            // deletes the copy.
            m_Settings = Files.createTempFile("wallet", ".properties");
            try (Writer out = Files.newBufferedWriter(m_Settings))
            {
                wallet.store(out, null);
            }
            // Set before loadPlugins, so the plug-ins find this copy when they start.
            System.setProperty("alrinex.wallet", m_Settings.toString());
            PluginManager.getInstance().loadPlugins("org.alrinex.spark.WalletClient", "org.alrinex.spark.ABCPlugin");
            // Waits for start-up work so the tab is read after it has been added.
            idle();
            m_Tab = edt(() -> {
                JTabbedPane tabs = SparkManager.getWorkspace().getWorkspacePane();
                // The market tab is expected to be the last tab.
                int last = tabs.getTabCount() - 1;
                assertEquals("Connect to AlriNex Market", tabs.getTitleAt(last));
                tabs.setSelectedIndex(last);
                JFrame frame = SparkManager.getWorkspace().getFrame();
                // Only the first harness shows the frame; later ones reuse it.
                if (!frame.isShowing())
                {
                    frame.pack();
                    frame.setVisible(true);
                }
                return tabs.getComponentAt(last);
            });
            // With another password the gateway login may fail. So no request counting is set up,
            // and sent and settle are not usable.
            if (password != null)
            {
                return;
            }
            WalletClient client = (WalletClient) PluginManager.getInstance().getPlugin(WalletClient.class);
            assertNotNull(client.getOFSConnection(), "the wallet is logged in to the gateway");
            // Each market request sent is counted and remembered by packet id. Any IQ coming back
            // with that id marks it answered.
            client.getOFSConnection().addPacketInterceptor(p -> {
                m_Unanswered.add(p.getPacketID());
                m_Sent.incrementAndGet();
            }, new PacketTypeFilter(SVGSVMIQ.class));
            client.getOFSConnection().addPacketListener(p -> m_Unanswered.remove(p.getPacketID()),
                new PacketTypeFilter(IQ.class));
            waitFor("the login tab", () -> button("Login"));
        }
        catch (Exception | Error e)
        {
            try
            {
                // A constructor failure still undoes what was set up. A failure while closing is
                // attached to the first one, which stays the one thrown.
                close();
            }
            catch (Exception | Error also)
            {
                e.addSuppressed(also);
            }
            throw e;
        }
    }

    /**
     * Lets the plug-ins finish what they do, shuts them and the gateway down
     * and removes the market tab; fails if a popup was left that no test
     * looked at.
     */
    @Override
    public void close() throws Exception
    {
        String left = null;
        try
        {
            // Waiting for the plug-ins and then for an empty event-thread job lets queued popups
            // be recorded before the list is judged.
            idle();
            edt(() -> null);
            left = POPUPS.isEmpty() ? null : "popups no test looked at: " + POPUPS;
        }
        finally
        {
            try
            {
                // The shutdown steps sit in their own try, so the properties, temporary file, zone
                // and locale are restored even if one of them throws.
                ABCPlugin abc = (ABCPlugin) PluginManager.getInstance().getPlugin(ABCPlugin.class);
                if (abc != null && abc.getTabManager() instanceof ATabManager)
                {
                    // ABCPlugin.shutdown() leaves the toss countdown running
                    ((AHomePane) abc.getTabManager().getHomePane()).stopCountdown();
                }
                // the gateway first: Smack 3.2.1's disconnect can miss its
                // writer's wake-up and then waits for the server to hang up
                if (m_Gateway != null)
                {
                    m_Gateway.stop();
                }
                PluginManager.getInstance().shutdown();
                if (m_Tab != null)
                {
                    edt(() -> {
                        SparkManager.getWorkspace().getWorkspacePane().remove(m_Tab);
                        return null;
                    });
                }
            }
            finally
            {
                System.clearProperty("alrinex.wallet");
                if (m_Settings != null)
                {
                    Files.deleteIfExists(m_Settings);
                }
                TimeZone.setDefault(m_Zone);
                Locale.setDefault(m_Locale);
            }
        }
        // Fails only after all cleanup, so the next harness starts from a clean state.
        if (left != null)
        {
            fail(left);
        }
    }

    // ---- the market behind the gateway

    /** Tosses the market now; its completion is broadcast. */
    String toss()
    {
        return m_Gateway.toss();
    }

    void broadcast(String level, String text)
    {
        m_Gateway.broadcast(level, text);
    }

    /** Packet collectors left on the wallet's gateway connection, once the plug-ins are idle */
    int collectors() throws Exception
    {
        idle();
        WalletClient client = (WalletClient) PluginManager.getInstance().getPlugin(WalletClient.class);
        // The collector list is not reachable from here, so it is read by reflection.
        Method held = Connection.class.getDeclaredMethod("getPacketCollectors");
        held.setAccessible(true);
        return ((Collection<?>) held.invoke(client.getOFSConnection())).size();
    }

    /** Market requests the wallet has sent so far */
    int sent()
    {
        return m_Sent.get();
    }

    /**
     * Waits until the wallet has sent this many market requests in all, and
     * has the reply to each.
     */
    void settle(int requests) throws Exception
    {
        // Both conditions are needed. The count alone passes before replies arrive, and the empty
        // set alone passes before the requests are sent.
        waitFor(requests + " requests answered", () -> m_Sent.get() >= requests && m_Unanswered.isEmpty());
    }

    // ---- what the user does

    /** Clicks the enabled button (or radio button) with this text. */
    void click(String text) throws Exception
    {
        // Every action first waits for the plug-ins to go quiet; see idle.
        idle();
        AbstractButton b = expectEnabled(text);
        edt(() -> {
            // A press time of 0 clicks without holding the button down.
            b.doClick(0);
            return null;
        });
    }

    /** Types into the field this label is for, replacing what it holds, key by key. */
    void type(String label, String text) throws Exception
    {
        idle();
        JTextComponent field = waitFor("the field " + label, () -> field(label));
        edt(() -> {
            // The field is cleared through its document, as a user would, so document listeners
            // see the change.
            field.selectAll();
            field.replaceSelection("");
            return null;
        });
        keys(label, text);
    }

    /** Types keys at the end of the field this label is for. */
    void keys(String label, String text) throws Exception
    {
        idle();
        JTextComponent field = waitFor("the field " + label, () -> field(label));
        // One event-thread job per key, so listeners react to each keystroke separately.
        for (char key : text.toCharArray())
        {
            edt(() -> {
                // The caret goes to the end before each key, so the key appends even if the field
                // moved the caret.
                field.setCaretPosition(field.getDocument().getLength());
                field.replaceSelection(String.valueOf(key));
                return null;
            });
        }
    }

    /** Picks the entry starting with this text in the list this label is for. */
    void choose(String label, String entry) throws Exception
    {
        idle();
        JComboBox<?> list = waitFor("the list " + label, () -> (JComboBox<?>) labelled(label));
        edt(() -> {
            // When several entries match, the last one stays selected.
            for (int i = 0; i < list.getItemCount(); i++)
            {
                if (String.valueOf(list.getItemAt(i)).startsWith(entry))
                {
                    list.setSelectedIndex(i);
                }
            }
            return null;
        });
        assertTrue(String.valueOf(list.getSelectedItem()).startsWith(entry), "chose " + entry);
    }

    /** Clicks the selection cell of this row of the table shown. */
    void selectRow(int row) throws Exception
    {
        idle();
        edt(() -> {
            JTable table = table();
            // Model column 0 is the selection column. Converting it to a view index keeps this
            // right after a column drag. The editor there is expected to be a button.
            table.editCellAt(row, table.convertColumnIndexToView(0));
            ((AbstractButton) table.getEditorComponent()).doClick(0);
            return null;
        });
    }

    /** Drags a column of the table shown from one place to another. */
    void dragColumn(int from, int to) throws Exception
    {
        idle();
        edt(() -> {
            // Both indexes are view positions.
            table().moveColumn(from, to);
            return null;
        });
    }

    /** Types the PIN, clicks Create or Login, and waits for Holdings. */
    void enter(String action, String pin) throws Exception
    {
        type(PIN, pin);
        click(action);
        screen(HOLDINGS);
    }

    /** Transfers BTC from the wallet into the account, then goes to Holdings. */
    void fund(String btc) throws Exception
    {
        click("Transfers");
        click("Into account");
        type("BTC to transfer: ", btc);
        click("Transfer");
        popup(" is done.");
        click("Holdings");
        screen(HOLDINGS);
    }

    /** Starts betting the whole bankroll from Play, and waits for Holdings. */
    void startBetting() throws Exception
    {
        click("Play");
        click("Start Betting");
        screen(HOLDINGS);
    }

    // ---- what the screen shows

    /** Waits until the screen with this title is shown. */
    void screen(String title) throws Exception
    {
        waitFor("the screen " + title, () -> find(JLabel.class, l -> title.equals(l.getText())));
    }

    /** Waits until the field this label is for shows the value. */
    void expect(String label, String value) throws Exception
    {
        String[] last = new String[1];
        // Keeps the last text read, so a timeout reports what the field really held.
        poll(() -> value.equals(last[0] = fieldText(label)));
        assertEquals(value, last[0], label);
    }

    /** The text of the field this label is for, or null when it is not shown */
    String text(String label) throws Exception
    {
        return edt(() -> fieldText(label));
    }

    /** Waits until a text area on the tab says this. */
    void expectNotice(String part) throws Exception
    {
        waitFor("a notice saying " + part, () -> find(JTextArea.class, t -> t.getText().contains(part)));
    }

    /** Waits until the button (or radio button) with this text is shown enabled. */
    AbstractButton expectEnabled(String text) throws Exception
    {
        return waitFor("an enabled button " + text, () -> {
            AbstractButton got = button(text);
            return got != null && got.isEnabled() ? got : null;
        });
    }

    boolean enabled(String button) throws Exception
    {
        return edt(() -> button(button).isEnabled());
    }

    boolean shows(String button) throws Exception
    {
        return edt(() -> button(button) != null);
    }

    /** The entries of the list shown (the markets on the login tab) */
    List<String> listed() throws Exception
    {
        return edt(() -> {
            JComboBox<?> list = find(JComboBox.class, c -> true);
            List<String> entries = new ArrayList<String>();
            for (int i = 0; i < list.getItemCount(); i++)
            {
                entries.add(String.valueOf(list.getItemAt(i)));
            }
            return entries;
        });
    }

    /** Waits until the table shown has this many rows. */
    void expectRows(int rows) throws Exception
    {
        int[] last = new int[1];
        // A missing table counts as -1 rows.
        poll(() -> (last[0] = table() == null ? -1 : table().getRowCount()) == rows);
        assertEquals(rows, last[0], "table rows");
    }

    /** A cell of the table shown, by row and column title */
    Object cell(int row, String column) throws Exception
    {
        return edt(() -> {
            JTable table = table();
            for (int col = 0; col < table.getColumnCount(); col++)
            {
                if (table.getColumnName(col).equals(column))
                {
                    // Column name and value both use view indexes, so lookups follow dragged
                    // columns.
                    return table.getValueAt(row, col);
                }
            }
            throw new AssertionError("no column " + column);
        });
    }

    /** The text the table shown draws in a cell, by row and column title */
    String drawn(int row, String column) throws Exception
    {
        return edt(() -> {
            JTable table = table();
            // Looks up the column by identifier, which is the header title unless the table set
            // another.
            int col = table.getColumnModel().getColumnIndex(column);
            // prepareRenderer gives the component that would be painted, so the renderer's
            // formatting is what is checked.
            return ((JLabel) table.prepareRenderer(table.getCellRenderer(row, col), row, col)).getText();
        });
    }

    /** The text of the toss countdown bar, or null when it is not shown */
    String countdown() throws Exception
    {
        return edt(() -> {
            JProgressBar bar = find(JProgressBar.class, b -> true);
            return bar == null ? null : bar.getString();
        });
    }

    /** Waits for a popup holding this text, and takes it off the list. */
    String popup(String part) throws Exception
    {
        String[] got = new String[1];
        // If several popups match, the last is taken. Only it is removed; the rest still fail
        // close.
        poll(() -> {
            for (String told : POPUPS)
            {
                if (told.contains(part))
                {
                    got[0] = told;
                }
            }
            return got[0] != null;
        });
        // poll returns false on timeout, so got stays null.
        if (got[0] == null)
        {
            fail("no popup saying '" + part + "'; popups: " + POPUPS);
        }
        POPUPS.remove(got[0]);
        return got[0];
    }

    /** Waits until the probe, run on the event thread, gives a value (not null nor false). */
    <T> T waitFor(String what, Callable<T> probe) throws Exception
    {
        // The list carries the value out of the lambda, which cannot assign a local.
        List<T> got = new ArrayList<T>(1);
        poll(() -> {
            T value = probe.call();
            // A Boolean false counts as not ready yet, like null.
            if (value == null || Boolean.FALSE.equals(value))
            {
                return false;
            }
            got.add(value);
            return true;
        });
        if (got.isEmpty())
        {
            fail("waited " + WAIT_MS + " ms for " + what + "; popups: " + POPUPS);
        }
        return got.get(0);
    }

    // ---- helpers

    private static Properties load(String file) throws Exception
    {
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(file)))
        {
            props.load(in);
        }
        return props;
    }

    /**
     * Waits until no thread but the event thread runs plug-in code. The panes
     * redraw themselves from reply and worker threads, and a click meanwhile
     * can deadlock with them (TabManager.makeTransition holds the tab
     * manager's lock, which Swing takes too when components are added).
     */
    private static void idle() throws Exception
    {
        long end = System.currentTimeMillis() + WAIT_MS;
        String busy;
        while ((busy = busyThread()) != null)
        {
            if (System.currentTimeMillis() > end)
            {
                // The busy text is "name at frame", so the part before " at " selects the thread
                // whose stacks are dumped.
                fail("plug-in code still running on " + busy + ": " + stacks(busy.substring(0, busy.indexOf(" at "))));
            }
            Thread.sleep(10L);
        }
    }

    /** A thread (but this one and the event thread) in plug-in code, with where, or null */
    private static String busyThread()
    {
        for (Map.Entry<Thread, StackTraceElement[]> each : Thread.getAllStackTraces().entrySet())
        {
            Thread thread = each.getKey();
            // The calling thread and the event thread do not count as busy.
            if (thread == Thread.currentThread() || thread.getName().startsWith("AWT-EventQueue"))
            {
                continue;
            }
            for (StackTraceElement frame : each.getValue())
            {
                String cls = frame.getClassName();
                // Harness and test classes, with their inner and lambda classes, are not plug-in
                // code.
                if (cls.startsWith("org.alrinex.spark.") && !cls.startsWith(MarketHarness.class.getName())
                    && !cls.matches(".*Test(\\$.*)?"))
                {
                    return thread.getName() + " at " + frame;
                }
            }
        }
        return null;
    }

    /** The stacks of the threads whose names start so */
    private static String stacks(String name)
    {
        StringBuilder all = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> each : Thread.getAllStackTraces().entrySet())
        {
            if (each.getKey().getName().startsWith(name))
            {
                all.append("\n").append(each.getKey().getName());
                for (StackTraceElement frame : each.getValue())
                {
                    all.append("\n\tat ").append(frame);
                }
            }
        }
        return all.toString();
    }

    /** Runs the probe on the event thread until it holds, at most WAIT_MS (not on that thread). */
    private static boolean poll(Callable<Boolean> probe) throws Exception
    {
        long end = System.currentTimeMillis() + WAIT_MS;
        // The probe runs on the event thread each time, with 20 ms between tries.
        while (!edt(probe))
        {
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            Thread.sleep(20L);
        }
        return true;
    }

    private static <T> T edt(Callable<T> job) throws Exception
    {
        // On the event thread the job runs directly; queueing it and then waiting there would
        // never finish.
        if (SwingUtilities.isEventDispatchThread())
        {
            return job.call();
        }
        FutureTask<T> task = new FutureTask<T>(job);
        SwingUtilities.invokeLater(task);
        try
        {
            return task.get(WAIT_MS, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException te)
        {
            // A timeout dumps the event thread's stacks to show where it hangs.
            throw new AssertionError("the event thread is stuck: " + stacks("AWT-EventQueue"));
        }
        catch (ExecutionException ee)
        {
            if (ee.getCause() instanceof Error)
            {
                throw (Error) ee.getCause();
            }
            // A Callable throws only Exceptions or Errors, so the cause is one of the two and is
            // rethrown as it was.
            throw (Exception) ee.getCause();
        }
    }

    private AbstractButton button(String text)
    {
        return find(AbstractButton.class, b -> text.equals(b.getText()));
    }

    private Component labelled(String label)
    {
        JLabel lab = find(JLabel.class, l -> label.equals(l.getText()) && l.getLabelFor() != null);
        return lab == null ? null : lab.getLabelFor();
    }

    private JTextComponent field(String label)
    {
        Component comp = labelled(label);
        return comp instanceof JTextComponent ? (JTextComponent) comp : null;
    }

    private String fieldText(String label)
    {
        JTextComponent field = field(label);
        return field == null ? null : field.getText();
    }

    private JTable table()
    {
        return find(JTable.class, t -> true);
    }

    /** The first visible component of the market tab of this type that matches */
    private <T extends Component> T find(Class<T> type, Predicate<T> match)
    {
        // A breadth-first walk from the market tab. An invisible component is skipped along with
        // its children.
        List<Component> todo = new ArrayList<Component>();
        todo.add(m_Tab);
        while (!todo.isEmpty())
        {
            Component comp = todo.remove(0);
            if (!comp.isVisible())
            {
                continue;
            }
            if (type.isInstance(comp) && match.test(type.cast(comp)))
            {
                return type.cast(comp);
            }
            if (comp instanceof Container)
            {
                Collections.addAll(todo, ((Container) comp).getComponents());
            }
        }
        return null;
    }

    /**
     * Closes each popup once it has been shown for 100 ms, keeping its title
     * and message (white space folded). A modal dialog shown off the event
     * thread must not be closed at once: Dialog.show() enters its wait only
     * after the dialog is visible, and would then wait for ever.
     */
    private static void closePopups()
    {
        // Weak keys let disposed windows be collected while the watcher runs for ever.
        Map<Window, Long> seen = new WeakHashMap<Window, Long>();
        while (true)
        {
            long now = System.currentTimeMillis();
            for (Window win : Window.getWindows())
            {
                Long since = seen.get(win);
                // A window's state here is: absent (not seen), the time first seen showing, or 0
                // (closing already queued, so it is never queued twice).
                if (win instanceof JDialog && win.isShowing() && since == null)
                {
                    seen.put(win, now);
                }
                else if (since != null && since > 0L && now - since >= 100L)
                {
                    seen.put(win, 0L);
                    SwingUtilities.invokeLater(() -> {
                        List<Component> todo = new ArrayList<Component>();
                        todo.add(win);
                        String told = "";
                        while (!todo.isEmpty())
                        {
                            Component comp = todo.remove(0);
                            if (comp instanceof JOptionPane)
                            {
                                // The message comes from a JOptionPane. Dialogs without one are
                                // recorded with empty text.
                                told = String.valueOf(((JOptionPane) comp).getMessage());
                            }
                            else if (comp instanceof Container)
                            {
                                Collections.addAll(todo, ((Container) comp).getComponents());
                            }
                        }
                        POPUPS.add(((JDialog) win).getTitle() + ": " + told.replaceAll("\\s+", " ").trim());
                        win.dispose();
                    });
                }
            }
            try
            {
                Thread.sleep(20L);
            }
            catch (InterruptedException ie)
            {
                // An interrupt is the only way the watcher ends.
                return;
            }
        }
    }
}
