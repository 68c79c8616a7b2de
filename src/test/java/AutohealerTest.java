/*
 * Runs an in-process ZooKeeper server on a loopback port and keeps one plain client that builds
 * /nodes and /workers and counts the task_ children under /nodes/<node>/tasks. Each test starts an
 * Autohealer with a target worker count and checks where tasks were placed. The event log is
 * deleted before each test. After each test, the autohealer is closed and both trees are removed,
 * so tests start from an empty cluster. Healing that a watch triggers is checked with polling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AutohealerTest {
    /**
     * Relative to the working directory; tests read it for CRITICAL and health-check error
     * messages.
     */
    private static final File LOG_FILE = new File("cluster_events.log");
    private static File dataDir;
    private static ServerCnxnFactory factory;
    private static ZooKeeper client;
    private Autohealer autohealer;

    @BeforeClass
    public static void startServer() throws Exception {
        dataDir = Files.createTempDirectory("zookeeper").toFile();
        // Port 0 lets the OS pick a free port, which getLocalPort then reports.
        serve(0);
        String address = "127.0.0.1:" + factory.getLocalPort();
        System.setProperty("zookeeper.address", address);
        // A no-op watcher is enough because this client only ever calls with watch set to false.
        client = new ZooKeeper(address, 3000, event -> { });
    }

    /**
     * Restarts reuse the same data directory, so the znodes written before a shutdown are
     * reloaded.
     */
    private static void serve(int port) throws Exception {
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 10);
        factory.startup(new ZooKeeperServer(dataDir, dataDir, 2000));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        client.close();
        factory.shutdown();
    }

    @Before
    public void clearLog() {
        LOG_FILE.delete();
    }

    @After
    public void clearCluster() throws Exception {
        // JUnit makes a new instance per test, so this is null when a test never called start.
        if (autohealer != null) {
            autohealer.close();
        }
        for (String path : new String[] {"/nodes", "/workers"}) {
            if (client.exists(path, false) != null) {
                ZKUtil.deleteRecursive(client, path);
            }
        }
    }

    /**
     * Tests assert right after this returns, without run, so the first heal is expected to be done
     * by then.
     */
    private void start(int workers) throws Exception {
        autohealer = new Autohealer(workers, "worker.jar");
        autohealer.connectToZookeeper();
        autohealer.startWatching();
    }

    private void create(String path) throws Exception {
        client.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    /**
     * A node with no tasks znode counts as 0; any child not named task_ fails the test with its
     * name as the message.
     */
    private int tasks(String node) throws Exception {
        String path = "/nodes/" + node + "/tasks";
        if (client.exists(path, false) == null) {
            return 0;
        }
        List<String> tasks = client.getChildren(path, false);
        tasks.forEach(task -> assertTrue(task, task.startsWith("task_")));
        return tasks.size();
    }

    private void awaitTasks(String node, int expected) throws Exception {
        // Polls at most 100 times, 50 ms apart (about 5 seconds), then requires an exact count, so
        // too many tasks also fails.
        for (int i = 0; i < 100 && tasks(node) < expected; i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, tasks(node));
    }

    @Test
    public void emptyClusterIsCriticalAndStopsWhenSessionEnds() throws Exception {
        start(3);
        assertNotNull(client.exists("/workers", false));
        assertNotNull(client.exists("/nodes", false));
        assertEquals(List.of(), client.getChildren("/nodes", false));
        assertTrue(Files.readString(LOG_FILE.toPath()).contains("CRITICAL"));

        // run blocks, so it gets its own thread; close must make it return within 10 seconds.
        Thread runner = new Thread(() -> {
            try {
                autohealer.run();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        runner.start();
        autohealer.close();
        runner.join(10000);
        assertFalse(runner.isAlive());
    }

    @Test
    public void healsOnlyTheShortfallRoundRobinOverSortedNodes() throws Exception {
        create("/nodes");
        create("/workers");
        for (String node : new String[] {"x", "a", "b"}) {
            create("/nodes/" + node);
        }
        create("/workers/w1");

        // Sorted names are a, b, x; one worker meets a target of 1, so nothing is placed.
        start(1);
        assertEquals(0, tasks("a") + tasks("b") + tasks("x"));
        // Closed first so two autohealers never react to the same events.
        autohealer.close();

        // Shortfall 2 goes to a, then b; x, sorted last, gets none.
        start(3);
        assertEquals(1, tasks("a"));
        assertEquals(1, tasks("b"));
        assertEquals(0, tasks("x"));
    }

    @Test
    public void changesUnderNodesOrWorkersHealAgainWhereTheLastHealStopped() throws Exception {
        create("/nodes");
        create("/workers");
        create("/nodes/a");
        create("/nodes/b");
        create("/workers/w1");

        // Shortfall 1 puts a task on a; after c is added, the next task goes to b; after w1 is
        // deleted, a shortfall of 2 goes to c, then wraps to a.
        start(2);
        awaitTasks("a", 1);

        create("/nodes/c");
        awaitTasks("b", 1);

        client.delete("/workers/w1", -1);
        awaitTasks("c", 1);
        awaitTasks("a", 2);
        assertEquals(1, tasks("b"));
    }

    @Test
    public void aChangeDuringAHealIsHealedAfterIt() throws Exception {
        create("/nodes");
        create("/workers");
        create("/nodes/a");
        create("/nodes/b");
        Thread starter = new Thread(() -> {
            try {
                start(200);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        starter.start();
        // Polls every millisecond so that c is created while the 200-task heal is still running.
        while (tasks("a") == 0) {
            Thread.sleep(1);
        }
        create("/nodes/c");
        starter.join();

        // 100 each on a and b, then 200 more over a, b and c from index 200, which is c.
        awaitTasks("c", 67);
        // Starting at c, the cycle c, a, b runs 66 full rounds plus c and a: c gets 67, a 100+67,
        // b 100+66.
        assertEquals(167, tasks("a"));
        assertEquals(166, tasks("b"));
    }

    @Test
    public void aHealthCheckCutOffByConnectionLossIsRedoneOnReconnect() throws Exception {
        create("/nodes");
        create("/workers");
        create("/nodes/a");
        create("/workers/w1");
        start(1);

        int port = factory.getLocalPort();
        synchronized (autohealer) {
            // The change event waits for this lock, so its check runs while the server is down.
            client.delete("/workers/w1", -1);
            // Gives the deletion event time to arrive and block on the lock before the server goes
            // down.
            Thread.sleep(500);
            factory.shutdown();
        }
        for (int i = 0; i < 100 && !Files.readString(LOG_FILE.toPath()).contains("Error during health check"); i++) {
            Thread.sleep(50);
        }
        // Same port, so the existing sessions can reconnect to the address they already hold.
        serve(port);
        for (int i = 0; i < 100 && client.getState() != ZooKeeper.States.CONNECTED; i++) {
            Thread.sleep(50);
        }
        awaitTasks("a", 1);

        // Checks that watches still fire after the reconnect; the next task continues round robin
        // at b.
        create("/nodes/b");
        awaitTasks("b", 1);
    }
}
