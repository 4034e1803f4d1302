package app.chess.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import app.chess.model.SearchPool;
import main.Main;
import main.RunMode;

/**
 * Starts the window through GameStarter, as Main does, and works it as a user would: menu items,
 * mouse events on the board, and the dialogs it opens (answered by a watcher thread).
 */
final class Gui {
    /** Texts of every option pane shown, in order. */
    static final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    /** The answer given to confirm dialogs. */
    static volatile int answer = JOptionPane.YES_OPTION;
    /** The file a file chooser picks next; null cancels it. */
    static volatile File chosenFile;

    static {
        // Answers open dialogs every 40 ms on the event thread. Exceptions are swallowed so the
        // loop keeps running. It is a single daemon thread for all windows, so it never keeps the
        // JVM alive.
        Thread watcher = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(40);
                    SwingUtilities.invokeAndWait(Gui::answerDialogs);
                } catch (Exception e) {
                }
            }
        }, "dialog-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    final GameStarter starter = new GameStarter();
    final JFrame frame;
    final BoardView board;
    final GameController game;
    /**
     * Saved here so close() can put the run mode back.
     */
    private final int mode = Main.mode;
    private final Robot robot = new Robot();

    /** Opens the window on its own thread, as GameStarter runs the game loop on the caller's. */
    Gui(SearchPool pool, SearchPool pool2) throws Exception {
        Main.mode = RunMode.GRAPHIC.ordinal();
        // Cleared so message() sees only dialogs from this window.
        messages.clear();
        answer = JOptionPane.YES_OPTION;
        // Windows that already existed are skipped, so an earlier test's frame with the same title
        // is not picked.
        List<Window> before = Arrays.asList(Window.getWindows());
        // startGame does not return while the game runs, so it gets its own daemon thread.
        Thread loop = new Thread(() -> starter.startGame(pool, pool2), "game-loop");
        loop.setDaemon(true);
        loop.start();
        JFrame found = null;
        long end = System.currentTimeMillis() + 20000;
        while (found == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            for (Window w : Window.getWindows()) {
                if (w instanceof JFrame && !before.contains(w) && w.isShowing() && Main.title.equals(((JFrame) w).getTitle())) {
                    found = (JFrame) w;
                }
            }
        }
        if (found == null) {
            // Any dialog shown during startup is included to explain the failure.
            throw new AssertionError("no window: " + messages);
        }
        frame = found;
        board = (BoardView) frame.getContentPane().getComponent(0);
        game = (GameController) field(starter, "game");
        // Pixel fields are read only after layout (width > 0) and once the board sets its ready
        // flag.
        waitFor(() -> board.getWidth() > 0 && (boolean) field(board, "ready"), 5000);
    }

    /**
     * Only fields declared on the runtime class itself are found, not inherited ones.
     */
    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void answerDialogs() {
        for (Window w : Window.getWindows()) {
            if (!(w instanceof JDialog) || !w.isShowing()) {
                continue;
            }
            JOptionPane pane = find((Container) w, JOptionPane.class);
            JFileChooser chooser = find((Container) w, JFileChooser.class);
            // A pane with a value is already answered and closing. This check keeps each dialog
            // from being recorded twice across ticks. Yes/no panes get answer, all others OK.
            if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                messages.add(String.valueOf(pane.getMessage()));
                pane.setValue(pane.getOptionType() == JOptionPane.YES_NO_OPTION ? answer : JOptionPane.OK_OPTION);
            } else if (chooser != null) {
                // The file is taken and cleared, so each chooser uses it at most once.
                File file = chosenFile;
                chosenFile = null;
                if (file == null) {
                    chooser.cancelSelection();
                } else {
                    chooser.setSelectedFile(file);
                    chooser.approveSelection();
                }
            }
        }
    }

    /**
     * Depth-first search in component order. Returns the first match, or null.
     */
    static <T> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T inner = find((Container) c, type);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** The item (or check box) named by the path of texts in the menu bar now shown. */
    AbstractButton item(String... path) {
        // Each path text is searched for within the previous menu only. A text after a plain item
        // finds nothing and fails.
        Component[] components = frame.getJMenuBar().getComponents();
        AbstractButton item = null;
        for (String text : path) {
            item = item(components, text);
            if (item == null) {
                throw new AssertionError("no menu item " + text);
            }
            components = item instanceof JMenu ? ((JMenu) item).getMenuComponents() : new Component[0];
        }
        return item;
    }

    private static AbstractButton item(Component[] components, String text) {
        for (Component c : components) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            // JMenu.getMenuComponents lists direct children only, so nested menus are searched
            // here.
            AbstractButton found = c instanceof JMenu ? item(((JMenu) c).getMenuComponents(), text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the menu item on the event thread, as a user's click does, and lets the window settle. */
    void click(String... path) throws Exception {
        AbstractButton item = item(path);
        onEdt(item::doClick);
        // Waits until the event queue has drained after the click.
        robot.waitForIdle();
    }

    /**
     * Waits until the condition holds while the game loop rests in its wait: the loop holds the
     * controller's monitor through a whole turn, its closing game-over test included.
     */
    void settle(BooleanSupplier condition, long millis) throws InterruptedException {
        waitFor(() -> {
            robot.waitForIdle();
            // While the loop holds the monitor for a turn, this blocks. isIdle is therefore read
            // only between turns.
            synchronized (game) {
                return game.isIdle() && condition.getAsBoolean();
            }
        }, millis);
    }

    interface Action {
        void run() throws Exception;
    }

    static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    int px(String name) {
        return (int) field(board, name);
    }

    /** Screen point of the centre of a square given as "e2", in screen terms (not flipped). */
    int[] square(String name) {
        int s = px("squareSize");
        int col = name.charAt(0) - 'a';
        int row = name.charAt(1) - '1';
        // For "e2", col 4 and row 1. With s = 60 this gives boardOffsetX + 270, boardTop + 390.
        return new int[] {px("boardOffsetX") + col * s + s / 2, px("boardTop") + (7 - row) * s + s / 2};
    }

    void mouse(int id, int button, int[] at) throws Exception {
        // Pressed and dragged events carry the button-down mask. Released carries none, since the
        // button is up.
        int mask = button == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK : MouseEvent.BUTTON3_DOWN_MASK;
        // The event goes straight to the board, with no real pointer.
        onEdt(() -> board.dispatchEvent(new MouseEvent(board, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : mask, at[0], at[1], 1, false, button)));
    }

    /** Presses on one point and releases on another with the left button. */
    void drag(int[] from, int[] to) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, from);
        mouse(MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, to);
        mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, to);
    }

    void move(String from, String to) throws Exception {
        drag(square(from), square(to));
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested at least once, then every 20 ms until millis have passed.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; dialogs: " + messages);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for a dialog whose text contains the words and returns that text. */
    static String message(String words, long millis) throws InterruptedException {
        String[] found = new String[1];
        waitFor(() -> {
            // Iterating a synchronized list needs its lock, because the watcher may add at the
            // same time.
            synchronized (messages) {
                for (String m : messages) {
                    if (m.contains(words)) {
                        found[0] = m;
                        return true;
                    }
                }
            }
            return false;
        }, millis);
        // The first matching text in show order. It may come from an earlier dialog of the same
        // window.
        return found[0];
    }

    void close() throws Exception {
        onEdt(frame::dispose);
        // Restores the run mode saved when the window opened.
        Main.mode = mode;
    }
}
