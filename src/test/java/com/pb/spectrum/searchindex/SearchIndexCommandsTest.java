/*
 * Drives the index commands end to end. The shell is built once per class by Spring Shell's
 * Bootstrap and fed text commands. Each test gets a fresh SearchIndexServer on a free loopback
 * port, with its data from stubs/indexes.json and a snapshot root under the JUnit temp directory.
 * Connection settings travel as system properties that CliContext reads whenever it builds a
 * connection, so startServer must set cli.url and cli.password before any command runs. Commands
 * report refusals either as a returned string or as a null result plus a log message, which a
 * root-logger handler collects into LOGGED for the assertions.
 */
package com.pb.spectrum.searchindex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.shell.Bootstrap;
import org.springframework.shell.core.JLineShellComponent;

import searchindex.SearchIndexServer;

/**
 * The twelve index commands, typed into the shell as the program makes it, against the stand-in
 * server of stubs/ started on a free loopback port.
 */
public class SearchIndexCommandsTest {

    /**
     * Static because the handler is registered once on the root logger; startServer clears the
     * list so each test sees only its own messages.
     */
    private static final List<String> LOGGED = new ArrayList<>();
    private static final Logger ROOT = Logger.getLogger("");
    private static JLineShellComponent shell;

    @TempDir
    Path tmp;
    private SearchIndexServer server;

    @BeforeAll
    static void startShell() {
        // The user never changes and matches the one each server is created with, so it is set
        // once; the password is reset per test because aWrongPasswordOrNoServerIsReported changes
        // it.
        System.setProperty("cli.user", "admin");
        // One shell serves all tests, since Bootstrap builds the whole Spring Shell context.
        shell = new Bootstrap().getJLineShellComponent();
        // The handler keeps only each record's message text, so the assertions match the text as
        // logged, without level or timestamp.
        ROOT.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                LOGGED.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @BeforeEach
    void startServer() throws IOException {
        Files.createDirectories(tmp.resolve("root/repo"));
        // Port 0 lets the system pick a free port, read back by getPort. Only paths under root are
        // accepted as a repository, and root/repo exists so it can be one. Exports pause 100 ms
        // between records so that a running export can be seen and cancelled.
        server = new SearchIndexServer(0, Paths.get("stubs/indexes.json"), "admin", "secret", tmp.resolve("root"), 100);
        server.start();
        // Set after start so that the URL carries the port actually bound.
        System.setProperty("cli.url", "http://127.0.0.1:" + server.getPort());
        System.setProperty("cli.password", "secret");
        // Drops messages left by the previous test.
        LOGGED.clear();
    }

    @AfterEach
    void stopServer() {
        // Stopping frees the port; the next test's server gets a new one.
        server.stop();
    }

    private static String run(String command) {
        // executeCommand gives a CommandResult; a command that only logs its refusal has a null
        // result, which several tests assert.
        return (String) shell.executeCommand(command).getResult();
    }

    private static String logged() {
        return String.join("\n", LOGGED);
    }

    private String file(String name) throws IOException {
        return Files.readString(tmp.resolve(name));
    }

    /** Sets the repository and snapshots customers as Snap1; gives the create's answer. */
    private String snapshot() {
        // root/repo is created in startServer and lies under the server's allowed root, so this
        // call succeeds.
        run("index snapshot repository --path " + tmp.resolve("root/repo"));
        return run("index snapshot create --indexName customers --snapshotName Snap1");
    }

    private static void awaitExports() throws InterruptedException {
        // Polls every 50 ms until the progress command reports no running export, so export files
        // are complete before they are read.
        while (!"No Index export in progress".equals(run("index export progress"))) {
            Thread.sleep(50);
        }
    }

    @Test
    void helpListsTheTwelveIndexCommands() {
        run("help");
        // Splitting on the marker gives one more piece than there are matches, hence the minus
        // one; the whole log is the failure message.
        assertEquals(12, logged().split("\\* index ").length - 1, logged());
    }

    @Test
    void listShowsValidAndInvalidIndexesAndWritesThemValidFirst() throws IOException {
        String out = run("index list --filePath " + tmp.resolve("list.csv"));
        // (?s) lets .* cross line breaks, so this checks only order: valid indexes first, then the
        // heading, then the invalid orders index.
        assertTrue(out.matches("(?s).*customers.*products.*List of Missing/Corrupted indexes.*orders.*"), out);
        // The CSV has one header line and lists every index with its validity flag, valid ones
        // first.
        assertEquals("INDEX NAME,INDEX TYPE,NUMBER OF RECORDS,IS VALID\ncustomers,Standard,4,true\n"
                + "products,Standard,3,true\norders,Address,0,false\n", file("list.csv"));
    }

    @Test
    void listWithCheckSchemaPrintsWholeTablesAndTheSchemaColumn() throws IOException {
        String out = run("index list --checkSchema true --filePath " + tmp.resolve("list.csv"));
        // With checkSchema the output is exact: each column is as wide as its widest cell, and the
        // invalid table has no record count. products shows false because its two field lists
        // differ, as the compare test shows with english against standard.
        assertEquals("+------------+------------+-------------------+------------------+\n"
                + "| index name | index type | number of records | schema validated |\n"
                + "+------------+------------+-------------------+------------------+\n"
                + "| customers  | Standard   | 4                 | true             |\n"
                + "| products   | Standard   | 3                 | false            |\n"
                + "+------------+------------+-------------------+------------------+\n"
                + "\n\nList of Missing/Corrupted indexes\n"
                + "+------------+------------+------------------+\n"
                + "| index name | index type | schema validated |\n"
                + "+------------+------------+------------------+\n"
                + "| orders     | Address    | true             |\n"
                + "+------------+------------+------------------+\n", out);
        // startsWith leaves room for anything the command writes after the index lines.
        assertTrue(file("list.csv").startsWith("INDEX NAME,INDEX TYPE,NUMBER OF RECORDS,IS VALID,SCHEMA VALIDATED\n"
                + "customers,Standard,4,true,true\nproducts,Standard,3,true,false\norders,Address,0,false,true\n"));
    }

    @Test
    void deleteRemovesTheIndexAndRefusesAnUnknownOne() {
        assertEquals("Search Index deleted [customers]", run("index delete --indexName customers"));
        assertFalse(run("index list").contains("customers"));
        // The second delete finds no index and is answered with text rather than a null result.
        assertEquals("Index doesn't exist", run("index delete --indexName customers"));
        // Deleting all three leaves the server's list empty, which the command reports as a
        // message rather than an empty table.
        run("index delete --indexName products");
        run("index delete --indexName orders");
        assertEquals("No searchindex found for the user", run("index list"));
    }

    @Test
    void compareWritesRepositoryFieldsThenSearchIndexFields() throws IOException {
        // The file lists the repository's fields under their heading, then the search index's, one
        // comma-separated line per field.
        assertEquals("Details successfully written to file.",
                run("index compare --indexName products --filePath " + tmp.resolve("fields.txt")));
        assertTrue(file("fields.txt").matches("(?s).*repository:\n.*description,true,text,english\n"
                + ".*in Search Index:\n.*description,true,text,standard\n"), file("fields.txt"));
        // An unknown index gives a null result and a logged error carrying the server's message.
        assertNull(run("index compare --indexName nope --filePath " + tmp.resolve("nope.txt")));
        assertTrue(logged().contains("Error while fetching data from server: "), logged());
    }

    @Test
    void repositoryIsSetAndItsRefusalsAreLoggedWithTheirReason() {
        Path repo = tmp.resolve("root/repo");
        // Refused in turn: tmp lies outside the allowed root, root/missing is not a directory, and
        // a second set without overwrite meets the repository already set. Each refusal gives null
        // and logs a reason, and the final regex checks them in that order.
        assertNull(run("index snapshot repository --path " + tmp));
        assertNull(run("index snapshot repository --path " + tmp.resolve("root/missing")));
        assertEquals("Index snapshot repository created at path " + repo, run("index snapshot repository --path " + repo));
        assertNull(run("index snapshot repository --path " + repo));
        assertEquals("Index snapshot repository created at path " + repo,
                run("index snapshot repository --path " + repo + " --overwrite true"));
        assertTrue(logged().matches("(?s).*doesn't match with the path defined.*does not exist\\..*"
                + "already set.*"), logged());
    }

    @Test
    void snapshotCreateNeedsARepositoryAndLowerCasesTheName() {
        // Before any repository is set, create is refused and logged.
        assertNull(run("index snapshot create --indexName customers --snapshotName Snap1"));
        assertTrue(logged().contains("No index snapshot repository is set"), logged());
        assertEquals("Index snapshot [Snap1] started successfully for Search Index [customers].", snapshot());
        // Snap1 is listed as snap1 because the server lower-cases snapshot names.
        assertTrue(run("index snapshot list").contains("| snap1 "));
        // An unknown index gives null, and the log holds the server's message naming it.
        assertNull(run("index snapshot create --indexName nope --snapshotName other"));
        assertTrue(logged().contains("Index nope doesn't exist"), logged());
    }

    @Test
    void restoreBringsADeletedIndexBackAndListsItsProgress() throws IOException {
        // Before any restore, the list command answers with a message rather than an empty table.
        assertEquals("No index snapshot restores found", run("index restore list"));
        snapshot();
        // Deleting first shows that the restore brings the index back with its 4 records.
        run("index delete --indexName customers");
        assertEquals("Started restoring index snapshot [snap1] for Search Index [customers].",
                run("index snapshot restore --indexName customers --snapshotName snap1"));
        assertTrue(run("index list").contains("| customers  | Standard   | 4 "));
        String out = run("index restore list --filePath " + tmp.resolve("restores.csv"));
        // The restore table nests the shard rows: status DONE for customers, then a shard table
        // with shard id 0.
        assertTrue(out.matches("(?s).*\\| customers  \\| DONE .*\\| shard id .*\\| 0 .*"), out);
        // In the CSV a quoted field follows the index name, the status and the shard id 0.
        assertTrue(file("restores.csv").contains("\ncustomers,DONE,0,\""), file("restores.csv"));
        // A snapshot name with no file is refused, and the server's message is logged.
        assertNull(run("index snapshot restore --indexName customers --snapshotName nope"));
        assertTrue(logged().contains("Snapshot nope doesn't exist"), logged());
    }

    @Test
    void snapshotListAndDelete() throws IOException {
        // An empty snapshot list is a message, not an empty table.
        assertEquals("No snapshots found.", run("index snapshot list"));
        snapshot();
        assertTrue(run("index snapshot list --filePath " + tmp.resolve("snapshots.csv")).contains("| snap1 "));
        // The CSV row holds the snapshot name, its index and state SUCCESS, followed by more
        // columns.
        assertTrue(file("snapshots.csv").contains("\nsnap1,customers,SUCCESS,"), file("snapshots.csv"));
        assertEquals("Deleted index snapshot [snap1] for Search Index [customers].",
                run("index snapshot delete --indexName customers --snapshotName snap1"));
        assertEquals("No snapshots found.", run("index snapshot list"));
        // Deleting the same snapshot again fails; the log carries the index name and then the
        // reason.
        assertNull(run("index snapshot delete --indexName customers --snapshotName snap1"));
        assertTrue(logged().contains("Unable to delete index snapshot for search index: customers: "), logged());
    }

    @Test
    void exportWritesTheRecordsWithTheTypedDelimiterAndQualifier() throws Exception {
        // The start answer comes back at once while the export runs in the background;
        // awaitExports waits for the files.
        assertEquals("Index export initiated for : customers", run("index export start --indexName customers --exportLocation "
                + tmp + " --delimiter ;"));
        // The Java string \\t types a backslash and t on the command line, and the tab expected in
        // products.txt shows that the command turns it into a tab character.
        run("index export start --indexName products --exportLocation " + tmp + " --delimiter \\t --qualifier #");
        awaitExports();
        // With no qualifier typed, every value is wrapped in double quotes; the first line holds
        // the field names and the second the first record.
        assertTrue(file("customers.txt").startsWith("\"id\";\"name\";\"city\"\n\"1\";\"Ada Lovelace\";\"London\"\n"));
        // With qualifier # and a tab delimiter, the last record ends the file.
        assertTrue(file("products.txt").endsWith("#C-300#\t#Wool scarf#\n"), file("products.txt"));
    }

    @Test
    void exportRefusals() throws Exception {
        String start = "index export start --indexName %s --exportLocation " + tmp;
        assertEquals("Index export initiated for : customers", run(String.format(start, "customers")));
        // A second start for an index already exporting is refused; at 100 ms per record, the
        // first export of 4 records is still running.
        assertEquals("Index export already in progress", run(String.format(start, "customers")));
        // orders has no records, so for export it counts as not existing.
        assertEquals("Index doesn't exist", run(String.format(start, "orders")));
        // products exists, so the only refusal left is the missing directory.
        assertEquals("Index export location doesn't exist", run(String.format(start, "products") + "/missing"));
        // Lets the customers export finish before the temp directory is cleaned up.
        awaitExports();
    }

    @Test
    void progressListsRunningExportsAndCancelStopsOne() throws Exception {
        run("index export start --indexName customers --exportLocation " + tmp);
        String out = run("index export progress --filePath " + tmp.resolve("progress.csv"));
        // Taken right after start: export id 1, because each test's server counts from 1, then
        // customers and its total of 4 records.
        assertTrue(out.contains("| 1         | customers  | 4             |"), out);
        assertTrue(file("progress.csv").contains("\n1,customers,4,"), file("progress.csv"));
        // Cancel removes the export from the server's running set, so the next progress shows none
        // and a second cancel is answered as not found.
        assertEquals("Index export cancelled for [1]", run("index export cancel --exportId 1"));
        assertEquals("No Index export in progress", run("index export progress"));
        assertEquals("No export for the index 1 in progress", run("index export cancel --exportId 1"));
        // Waits longer than the 100 ms pause so that the export thread reaches its next record and
        // stops.
        Thread.sleep(300);
        // A full export is 5 lines, the header plus 4 records; fewer proves the cancel cut it
        // short.
        assertTrue(file("customers.txt").split("\n").length < 5, file("customers.txt"));
    }

    @Test
    void aWrongPasswordOrNoServerIsReported() {
        // Only the password changes; startServer resets it for the next test.
        System.setProperty("cli.password", "wrong");
        // export start turns the 401 into a returned message, while index list returns null and
        // logs HTTP 401.
        assertEquals("User not authorized to export search index [customers]",
                run("index export start --indexName customers --exportLocation " + tmp));
        assertNull(run("index list"));
        // With the server stopped the connection is refused, which RESTConnection raises as a
        // CliException whose message the list command logs.
        server.stop();
        assertNull(run("index list"));
        // The regex fixes the order of the three logged failures.
        assertTrue(logged().matches("(?s)User not authorized to export.*Unable to list search index: HTTP 401.*"
                + "Unable to list search index: .*Connection refused.*"), logged());
    }
}
