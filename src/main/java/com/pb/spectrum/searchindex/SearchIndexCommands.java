/*
 * Spring Shell commands that manage search indexes on a server through one REST base path,
 * covering listing, deletion, field comparison, snapshots, restores and exports. Each command
 * takes a RESTConnection from the injected CliContext, so setContext must have run before any
 * command is used. JSON replies are turned into ASCII tables for the console and, when a file path
 * is given, into comma-separated lines written to that file. Failures are logged at SEVERE level.
 * Most commands then return null so the shell prints nothing, while the export commands return the
 * error text instead.
 */
package com.pb.spectrum.searchindex;

import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliException;
import com.pb.spectrum.api.cli.CliRESTException;
import com.pb.spectrum.api.cli.RESTConnection;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

/**
 * Search Index commands.
 */
@Component
public class SearchIndexCommands implements CommandMarker {

    /**
     * Every failure path in this class writes one SEVERE record here and does not rethrow to the
     * shell.
     */
    private Logger logger = Logger.getLogger(this.getClass().getName());
    
    /**
     * Every request starts from this base path and appends segments such as "/export", "/snapshot"
     * or "/{index}/snapshot/{name}".
     */
    private static final String SEARCHINDEX_SERVICE_URL = "/managers/CDQConfiguration/searchindex";

    /**
     * Injected by Spring through setContext and read at the start of every command. Nothing here
     * resets it, so all commands share the same connection source.
     */
    private CliContext context;

    /**
     * Sets context.
     *
     * @param context the context
     */
    @Autowired
    public void setContext(CliContext context) {
        this.context = context;
    }

    /**
     * Command to list Search indices.
     * @param  filePath the file path to be written
     * @return The list of search indexes or a message to be displayed in the console
     */
    @CliCommand(value = "index list", help = "List all Search Index")
    public String listIndex(@CliOption(key = {"f", "filePath"}, help = "File to write index list") String filePath,
    		@CliOption(key = {"c", "checkSchema"}, help = "Compares Index Repository schema with Search Index schema") Boolean checkSchema) {
    	// The whole command sits in one try that catches Throwable. Any REST, JSON, cast or file
    	// error is logged and the method returns null, and a file already opened may keep the rows
    	// written before the failure.
    	try {
    		RESTConnection connection = context.getConnection();
    		// The reply must parse as a JSON array of index objects. Each object is read for
    		// indexName, indexType, recordCount and isValid, and for schemaValidated when the
    		// schema option is set.
    		String indexJSONstr = connection.get(SEARCHINDEX_SERVICE_URL, MediaType.APPLICATION_JSON_TYPE);
    		JSONArray jsonArray = new JSONArray(indexJSONstr);
    		JSONArray jsonArrayValidIndexes = new JSONArray();
    		// Stays null until the first invalid entry appears, so every later use checks for null
    		// first.
    		JSONArray jsonArrayInvalidIndexes = null;
    		StringBuilder response = new StringBuilder();
    		// no indexes spotted
    		if (jsonArray.length() == 0) {
    			return "No searchindex found for the user";
    		}

    		for (int i = 0; i < jsonArray.length(); i++) {
    			// The cast needs each element to be a JSON object. Any other element type throws
    			// ClassCastException, which reaches the Throwable handler.
    			JSONObject jsonObject = (JSONObject) jsonArray.get(i);
    			// isValid must be a JSON boolean: a missing key throws JSONException and a
    			// non-boolean fails the cast. For example, [a valid, b invalid, c valid] gives
    			// valid [a, c] and invalid [b], and each group keeps its reply order.
    			if ((boolean) jsonObject.get("isValid")) {
    				jsonArrayValidIndexes.put(jsonObject);
    			} else {
    				if (jsonArrayInvalidIndexes == null)
    					jsonArrayInvalidIndexes = new JSONArray();
    				jsonArrayInvalidIndexes.put(jsonObject);
    			}
    		}

    		// write to file
    		if (filePath != null) {
    			// FileWriter truncates any existing file. The file is fully written and closed by
    			// try-with-resources before any console text is built.
    			File searchIndexFile = new File(filePath);
    			try (Writer writer = new BufferedWriter(new FileWriter(searchIndexFile))) {
    			writer.write("INDEX NAME,INDEX TYPE,NUMBER OF RECORDS,IS VALID");
    			// checkSchema is a boxed Boolean that stays null when the option is omitted, so it
    			// is null-checked before unboxing. Null and false both leave out the schema
    			// column.
    			if (checkSchema != null && checkSchema)
    				writer.write(",SCHEMA VALIDATED");
    			writer.write("\n");

    			// One builder is reused for all rows. setLength(0) after each write empties it, so
    			// every row is written once rather than accumulating.
    			StringBuilder data = new StringBuilder();
    			for (int index = 0; index < jsonArrayValidIndexes.length(); index++) {
    				JSONObject validIndex = (JSONObject) jsonArrayValidIndexes.get(index);
    				// Values are written through their string form with no quoting. A missing key
    				// throws JSONException, which ends the command. A row looks like
    				// "name,type,42,true".
    				data.append(validIndex.get("indexName")).append(",").append(validIndex.get("indexType")).append(",")
    				.append(validIndex.get("recordCount")).append(",").append(validIndex.get("isValid"));
    				if (checkSchema != null && checkSchema)
    					data.append(",").append(validIndex.get("schemaValidated"));
    				data.append("\n");
    				writer.write(data.toString());
    				data.setLength(0);
    			}
    			
    			// Invalid rows come after all valid rows in the same column layout, so their IS
    			// VALID column reads false.
    			if (jsonArrayInvalidIndexes != null) {
    				for (int index = 0; index < jsonArrayInvalidIndexes.length(); index++) {
    					JSONObject invalidIndex = (JSONObject) jsonArrayInvalidIndexes.get(index);
    					data.append(invalidIndex.get("indexName")).append(",").append(invalidIndex.get("indexType")).append(",")
    					.append(invalidIndex.get("recordCount")).append(",").append(invalidIndex.get("isValid"));
    					if (checkSchema != null && checkSchema)
    						data.append(",").append(invalidIndex.get("schemaValidated"));
    					data.append("\n");
    					writer.write(data.toString());
    					data.setLength(0);
    				}
    			}
    			}
    		}

    		// console message for valid indexes
    		if (jsonArrayValidIndexes.length() > 0) {
    			// Each header pairs a console title with the JSON key of the same field that is
    			// used in the file rows.
    			ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
    			tableGenerator.addHeader("index name", "indexName");
    			tableGenerator.addHeader("index type", "indexType");
    			tableGenerator.addHeader("number of records", "recordCount");
    			if (checkSchema != null && checkSchema)
    				tableGenerator.addHeader("schema validated", "schemaValidated");
    			response.append(tableGenerator.generateTable(jsonArrayValidIndexes));
    		}

    		// console message for invalid indexes
    		if (jsonArrayInvalidIndexes != null && jsonArrayInvalidIndexes.length() > 0) {
    			response.append("\n\nList of Missing/Corrupted indexes\n");
    			ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
    			tableGenerator.addHeader("index name", "indexName");
    			tableGenerator.addHeader("index type", "indexType");
    			if (checkSchema != null && checkSchema)
    				tableGenerator.addHeader("schema validated", "schemaValidated");
    			response.append(tableGenerator.generateTable(jsonArrayInvalidIndexes));
    		}

    		// This is never empty when indexes exist, because at least one of the two tables was
    		// added. The empty-reply case already returned earlier.
    		return response.toString();

    	} catch (Throwable e) {
    		// Only the message is logged. The null return leaves the shell with no output.
    		logger.severe("Unable to list search index: " + e.getMessage());
    		return null;
    	}
    }

    /**
     * Command to delete the Search index.
     * @param indexName Name of the Search index.
     * @return any information or error to display
     */
    @CliCommand(value = "index delete", help = "Delete the Search Index")
    public String deleteIndex(@CliOption(key = { "", "d", "indexName" }, mandatory = true, help = "Search Index name") String indexName) {
        try {
            RESTConnection connection = context.getConnection();
            // The index name is joined into the path as typed, with no encoding, and sent as a
            // DELETE.
            String response = connection.delete(SEARCHINDEX_SERVICE_URL + "/" + indexName);
            JSONObject responseObj = new JSONObject(response);
            // The reply must be a JSON object with an integer responseCode. The value 2 means the
            // index was not found, and every other value is reported as a successful deletion.
            int responseCode = (int) responseObj.get("responseCode");
            if (responseCode == 2) {
                return "Index doesn't exist";
            } else {
                return "Search Index deleted [" + indexName + "]";
            }
        } catch (CliRESTException e) {
            // An unauthorized status logs the whole exception, while any other REST status logs
            // only its message. Both return null.
            if (e.getStatus().equals(Response.Status.UNAUTHORIZED)) {
                logger.severe("User not authorized to delete index [" + indexName + "]: " + e);
                return null;
            } else {
                logger.severe("Unable to delete search index {" + indexName + "]: " + e.getMessage());
                return null;
            }
        } catch (Throwable e) {
            // Covers non-REST failures, such as a reply that is not JSON or a responseCode that is
            // not an integer.
            logger.severe("Unable to delete search index: " + indexName + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Command to compare the Search index field settings, between Search index and index snapshot repository.
     * @param indexName Name of the Search index.
     * @return any information or error to display
     */
    @CliCommand(value = "index compare", help = "Compare the index fields of Search Index snapshot repository and Search Index")
    public String compareIndex(@CliOption(key = { "", "i", "indexName" }, mandatory = true, help = "Index name to compare between Search Index snapshot repository and Search Index") String indexName,
    						   @CliOption(key = { "f", "filePath" }, mandatory = true, help = "File to write fields of index") String filePath) {
    	// Only IOException and CliException are caught here. Other exceptions, such as
    	// JSONException or ClassCastException from the reply, leave the method and go to the
    	// shell.
    	try {
    		RESTConnection connection = context.getConnection();
    		// GET on /{index}/fields is expected to return an object holding the two arrays
    		// repositoryFields and elasticFields.
    		String response = connection.get(SEARCHINDEX_SERVICE_URL + "/" + indexName + "/fields",
    				MediaType.APPLICATION_JSON_TYPE);
    		JSONObject responseObject = new JSONObject(response);
    		
    		// write to file
    		if (filePath != null) {
    			// filePath is declared mandatory, so this check only matters for direct calls. If
    			// it is skipped, the method still returns the success text without writing
    			// anything.
    			File searchIndexFile = new File(filePath);
    			try (Writer writer = new BufferedWriter(new FileWriter(searchIndexFile))) {
    			StringBuilder data = new StringBuilder();
    			// Both arrays are read after the file is opened. A missing key or wrong type
    			// throws, leaving an empty file.
    			JSONArray repositoryFieldsArray = (JSONArray) responseObject.get("repositoryFields");
    			JSONArray elasticFieldsArray = (JSONArray) responseObject.get("elasticFields");
    			// The file holds two sections with identical four-column headers: repository
    			// fields first, then search index fields. Fields are listed in each array's order
    			// and are not matched against each other.
    			writer.write("**************** Index Name: " + indexName + "**************** \n\n");
    			writer.write("****************Index Fields settings in index snapshot repository:\n");
    			writer.write("FIELD_NAME,IS_INDEXED,TYPE,FIELD_ANALYZER\n");
    			for (int index = 0; index < repositoryFieldsArray.length(); index++) {
    				JSONObject repositoryFieldsIndex = (JSONObject) repositoryFieldsArray.get(index);
    				// isAnalyzed is written under the IS_INDEXED column header.
    				data.append(repositoryFieldsIndex.get("indexFieldName")).append(",").append(repositoryFieldsIndex.get("isAnalyzed")).append(",")
    				.append(repositoryFieldsIndex.get("type")).append(",").append(repositoryFieldsIndex.get("fieldAnalyzer")).append("\n");
    				writer.write(data.toString());
    				data.setLength(0);
    			}
    			writer.write("\n");
    			writer.write("****************Index Fields settings in Search Index:\n");
    			writer.write("FIELD_NAME,IS_INDEXED,TYPE,FIELD_ANALYZER\n");
    			for (int index = 0; index < elasticFieldsArray.length(); index++) {
    				JSONObject elasticFieldsIndex = (JSONObject) elasticFieldsArray.get(index);
    				data.append(elasticFieldsIndex.get("indexFieldName")).append(",").append(elasticFieldsIndex.get("isAnalyzed")).append(",")
    				.append(elasticFieldsIndex.get("type")).append(",").append(elasticFieldsIndex.get("fieldAnalyzer")).append("\n");
    				writer.write(data.toString());
    				data.setLength(0);
    			}
    			}
    		}
    		
    		// Only reached when the file closed without error. The text is the same whether or not
    		// a file path was present.
    		return "Details successfully written to file.";
    	} catch (IOException e) {
    		// Covers failures opening, writing or closing the file.
    		logger.severe("Unable to write comparison data: " + e.getMessage());
    		
    	} catch (CliException e) {
    		logger.severe("Error while fetching data from server: " + e.getMessage());
    	}
    	// Both caught paths fall through to this null return, so the shell prints nothing after
    	// the log record.
    	return null;
    }
    
    /**
     * Command to set the Search index snapshot repository path on shared file system location.
     * @param snapshotRepositorypath Path of index snapshot repository
     * @return any information or error to display
     */
    @CliCommand(value = "index snapshot repository", help = "Set the Search Index snapshot repository shared filesystem path")
    public String setIndexSnapshotRepositoryPath(
    		@CliOption(key = { "p", "path" }, mandatory = true, help = "Index snapshot repository path") String snapshotRepositorypath,
    		@CliOption(key = { "o", "overwrite" }, help = "Overwrite snapshot repository path", unspecifiedDefaultValue = "false") boolean overwrite) {
    	try {
    		RESTConnection connection = context.getConnection();
    		JSONObject object = new JSONObject();
    		// Backslashes become forward slashes, so C:\snap\repo is sent as C:/snap/repo. The
    		// converted value is also what the success and error messages show.
    		snapshotRepositorypath = snapshotRepositorypath.replace("\\", "/");
    		object.put("repositoryPath", snapshotRepositorypath);
    		// A primitive boolean that defaults to false through the option's unspecified default
    		// when -o is not given.
    		object.put("overwrite", overwrite);
    		// The POST response body is ignored, and success is assumed whenever no exception is
    		// thrown.
    		connection.post(SEARCHINDEX_SERVICE_URL + "/snapshot/repository", object,
    				MediaType.APPLICATION_JSON_TYPE);
    		return String.format("Index snapshot repository created at path %s", snapshotRepositorypath);
    	} catch (CliRESTException e) {
    		// Status enums are compared by identity. NOT_IMPLEMENTED is logged as a mismatch with
    		// the configured path, NOT_FOUND as a missing path, and any other status with the
    		// server's own message.
    		if (e.getStatus() == Response.Status.NOT_IMPLEMENTED)
    			logger.severe(
    					"Unable to create index snapshot repository : Repository path " + snapshotRepositorypath + " doesn't match with the path defined in serach index settings.");
    		else if (e.getStatus() == Response.Status.NOT_FOUND)
    			logger.severe("Unable to create index snapshot repository : Repository path " + snapshotRepositorypath + " does not exist.");
    		else
    			logger.severe(
    					"Unable to create index snapshot repository : " + e.getServerMessage());
    		// Every REST failure branch returns null after its one log line.
    		return null;
    	} catch (Throwable e) {
    		logger.severe("Unable to create index snapshot repository : " + e.getMessage());
    		return null;
    	}
    }

    /**
     * Command to create snapshot of the Search index.
     * @param indexName Name of the index to be snapshot
     * @param snapshotName Name of the snapshot
     * @return any information or error to display
     */
    @CliCommand(value = "index snapshot create", help = "Create a snapshot of a Search Index")
    public String createIndexSnapshot(
    		@CliOption(key = { "", "i", "indexName" }, mandatory = true, help = "Search Index name") String indexName,
    		@CliOption(key = { "s", "snapshotName" }, mandatory = true, help = "Snapshot name (will be converted to lowercase)") String snapshotName) {
    	try {
    		RESTConnection connection = context.getConnection();
    		// An empty JSON body is sent because the index and snapshot names travel in the path.
    		JSONObject object = new JSONObject("{}");
    		// For index orders and snapshot s1, the request is a POST to the base path plus
    		// /orders/snapshot/s1, and both names are inserted unchanged.
    		connection.post(SEARCHINDEX_SERVICE_URL
    				+ String.format("/%s/snapshot/%s", indexName, snapshotName), object,
    				MediaType.APPLICATION_JSON_TYPE);
    		// The reply is not read, so the message only confirms that the request was accepted
    		// without error.
    		return String.format("Index snapshot [%s] started successfully for Search Index [%s].", snapshotName, indexName);
    	} catch (CliRESTException e) {
    		logger.severe("Unable to create index snapshot for search index: " + indexName + ": " + e.getServerMessage());
    		return null;
    	} catch (Throwable e) {
    		// Logs the cause's message when a cause exists, and otherwise the exception's own
    		// message.
    		logger.severe("Unable to create index snapshot for search index: " + indexName + ": "
    				+ (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
    		return null;
    	}	
    }

    /**
     * Command to restore snapshot of the Search index.
     * @param indexName Name of the index to be restored
     * @param snapshotName Name of the snapshot to be restored
     * @return any information or error to display
     */
    @CliCommand(value = "index snapshot restore", help = "Restore a Search Index snapshot")
    public String restoreIndexSnapshot(
    		@CliOption(key = { "", "i", "indexName" }, mandatory = true, help = "Search Index name") String indexName,
    		@CliOption(key = { "s", "snapshotName" }, mandatory = true, help = "Index snapshot name (will be converted to lowercase)") String snapshotName) {
    	
    	try {
    		RESTConnection connection = context.getConnection();
    		JSONObject object = new JSONObject("{}");
    		// Same path as snapshot creation with /restore appended and an empty body. Progress
    		// can then be followed with "index restore list".
    		connection.post(SEARCHINDEX_SERVICE_URL
    				+ String.format("/%s/snapshot/%s/restore", indexName, snapshotName), object,
    				MediaType.APPLICATION_JSON_TYPE);
    		// As with creation, the reply is not inspected before reporting the start.
    		return String.format("Started restoring index snapshot [%s] for Search Index [%s].", snapshotName, indexName);
    	} catch (CliRESTException e) {
    		logger.severe("Unable to restore index snapshot for search index: " + indexName + ": " + e.getServerMessage());
    		return null;
    	} catch (Throwable e) {
    		logger.severe("Unable to restore index snapshot for search index: " + indexName + ": " + e.getMessage());
    		return null;
    	}
    }
    
    /**
     * Command to delete snapshot of the Search index.
     * @param indexName Name of the index to be deleted from snapshot
     * @param snapshotName Name of the snapshot to be deleted
     * @return any information or error to display
     */
    @CliCommand(value = "index snapshot delete", help = "Delete a Search Index snapshot")
    public String deleteIndexSnapshot(
    		@CliOption(key = { "", "i", "indexName" }, mandatory = true, help = "Search Index name") String indexName,
    		@CliOption(key = { "s", "snapshotName" }, mandatory = true, help = "Snapshot name (will be converted to lowercase)") String snapshotName) {
    	
    	try {
    		RESTConnection connection = context.getConnection();
    		// DELETE on the same path that snapshot creation posts to. The response is ignored and
    		// any non-exception result counts as deleted.
    		connection.delete(SEARCHINDEX_SERVICE_URL
    				+ String.format("/%s/snapshot/%s", indexName, snapshotName));
    		return String.format("Deleted index snapshot [%s] for Search Index [%s].", snapshotName, indexName);
    	} catch (CliRESTException e) {
    		logger.severe("Unable to delete index snapshot for search index: " + indexName + ": " + e.getServerMessage());
    		return null;
    	} catch (Throwable e) {
    		logger.severe("Unable to delete index snapshot for search index: " + indexName + ": " + e.getMessage());
    		return null;
    	}
    }
    
    
    /**
     * Command to list the snapshots from snapshot repository.
     * 
     * @return a list of snapshots or a message to be displayed in the console
     */
    @CliCommand(value = "index snapshot list", help = "List the Search Index snapshots in the index snapshot repository")
    public String listSnapshots(@CliOption(key = { "f", "filePath" }, help = "File to write search index snapshot list") String filePath) {
    	try {
    		RESTConnection connection = context.getConnection();
    		// GET on /snapshot is expected to return a JSON array with one object per snapshot.
    		String response = connection.get(SEARCHINDEX_SERVICE_URL + "/snapshot",
    				MediaType.APPLICATION_JSON_TYPE);
    		JSONArray snapshots = new JSONArray(response);
    		// The file always gets its header line, even when there are no snapshots, although the
    		// console then only says "No snapshots found.".
    		if (filePath != null) {
    			File snapshotRepoListFile = new File(filePath);
    			try (Writer writer = new BufferedWriter(new FileWriter(snapshotRepoListFile))) {
    			writer.write("SNAPSHOT NAME,INDICES,STATE,REASON,START TIME,END TIME,DURATION,TOTAL SHARDS,SUCCESSFUL SHARDS,FAILED SHARDS\n");
    			if (snapshots.length() > 0) {
    				StringBuilder data = new StringBuilder();
    				for (int index = 0; index < snapshots.length(); index++) {
    					JSONObject snapshot = (JSONObject) snapshots.get(index);
    					// Start and end times are wrapped in double quotes so that commas inside
    					// them do not split the column. The other eight values are written raw, in
    					// the same order as the header.
    					data.append(snapshot.get("snapshotName")).append(",").append(snapshot.get("indices")).append(",")
    					.append(snapshot.get("state")).append(",").append(snapshot.get("reason")).append(",")
    					.append("\"").append(snapshot.get("startTime")).append("\"").append(",").append("\"").append(snapshot.get("endTime")).append("\"").append(",")
    					.append(snapshot.get("duration")).append(",").append(snapshot.get("totalShards")).append(",")
    					.append(snapshot.get("successfulShards")).append(",").append(snapshot.get("failedShards"))
    					.append("\n");
    					writer.write(data.toString());
    					data.setLength(0);
    				}
    			}
    			}
    		}
    		
    		// The ten console columns follow the same order as the file header.
    		if (snapshots.length() > 0) {
    			ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
    			tableGenerator.addHeader("snapshot name", "snapshotName");
    			tableGenerator.addHeader("indices", "indices");
    			tableGenerator.addHeader("state", "state");
    			tableGenerator.addHeader("reason", "reason");
    			tableGenerator.addHeader("start time", "startTime");
    			tableGenerator.addHeader("end time", "endTime");
    			tableGenerator.addHeader("duration", "duration");
    			tableGenerator.addHeader("total shards", "totalShards");
    			tableGenerator.addHeader("successful shards", "successfulShards");
    			tableGenerator.addHeader("failed shards", "failedShards");
    			return tableGenerator.generateTable(snapshots);
    		} else {
    			return "No snapshots found.";
    		}
    	} catch (Throwable e) {
    		// Any failure, including a file error, discards the table and returns null.
    		logger.severe("Unable to fetch snapshot details: " + e.getMessage());
    		return null;
    	}
    }
    
    /**
     * Command to show the progress of snapshot restore.
     * @return progress status of snapshot being restored
     */
    @CliCommand(value =  "index restore list", help = "List the progress of snapshot restores")
    public String snapshotRestoreStatus(@CliOption(key = { "f", "filePath" }, help = "File to write progress status of snapshot restores") String filePath) {
    	
    	try {
    		RESTConnection connection = context.getConnection();
    		// GET on /snapshot/restore is expected to return a JSON object keyed by index. Each
    		// value holds indexName, restoreStatus and a shardsStatus array.
    		String response = connection.get(SEARCHINDEX_SERVICE_URL + "/snapshot/restore",
    				MediaType.APPLICATION_JSON_TYPE);
    		
    		JSONObject recoveries = new JSONObject(response);
    		// Both table generators are configured once and reused for every index, so all indexes
    		// share the same column set.
    		ASCIITableGenerator indexTable = new ASCIITableGenerator();
			indexTable.addHeader("index name", "indexName");
			indexTable.addHeader("restore status", "restoreStatus");
			
			ASCIITableGenerator shardTable = new ASCIITableGenerator();
			shardTable.addHeader("shard id", "shardId");
			shardTable.addHeader("start time", "startTime");
			shardTable.addHeader("end time", "endTime");
			shardTable.addHeader("totalTime", "totalTime");
			shardTable.addHeader("state", "state");
			shardTable.addHeader("details", "details");
			
			StringBuilder stringBuilder = new StringBuilder();
			Set<String> keys = recoveries.keySet();
			
			// An empty reply returns here before the file is opened, so no file is created in that
			// case.
			if (keys.size() > 0) {
				// Keys follow keySet iteration order, which org.json does not tie to the reply's
				// order. For keys a and b, the output is a's status table, then a's shard table,
				// then b's pair, each pair followed by blank lines.
				for (String key : keys) {
					// The single status object is wrapped in a fresh one-element array because
					// generateTable is given a JSONArray.
					JSONArray index = new JSONArray();
					JSONObject indexStatus = (JSONObject) recoveries.get(key);
					index.put(indexStatus);
						
					stringBuilder.append(indexTable.generateTable(index)).append("\n");
					stringBuilder.append(shardTable.generateTable(indexStatus.getJSONArray("shardsStatus")));
					stringBuilder.append("\n\n");
				}
			} else {
				return "No index snapshot restores found";
			}
			
			// The console text is fully built before the file is written. A file failure therefore
			// still discards it and returns null.
			if (filePath != null) {
				File snapshotRestoreStatus = new File(filePath);
				try (Writer writer = new BufferedWriter(new FileWriter(snapshotRestoreStatus))) {
				writer.write("INDEX NAME,RESTORE STATUS,SHARD ID,START TIME,END TIME,TOTAL TIME,STATE,DETAILS\n");
				StringBuilder data = new StringBuilder();
				Set<String> keySet = recoveries.keySet();
				for (String key : keySet) {
					JSONObject indexObject = (JSONObject) recoveries.get(key);
					data.append(indexObject.get("indexName")).append(",").append(indexObject.get("restoreStatus")).append(",");
					JSONArray array = (JSONArray) indexObject.get("shardsStatus");
					// Only the first shard of each index goes to the file, one line per index. An
					// index whose shardsStatus array is empty throws here, and the command returns
					// null.
					JSONObject shardStatusObject = array.getJSONObject(0);
					// The start and end times are quoted, as in the snapshot list file. The row
					// matches the eight-column header written above.
					data.append(shardStatusObject.get("shardId")).append(",\"")
					.append(shardStatusObject.get("startTime")).append("\",\"").append(shardStatusObject.get("endTime"))
					.append("\",").append(shardStatusObject.get("totalTime")).append(",")
					.append(shardStatusObject.get("state")).append(",").append(shardStatusObject.get("details"))
					.append("\n");
					writer.write(data.toString());
					data.setLength(0);
				}
				}
			}
			
			// Returned only after any file has been written and closed.
			return stringBuilder.toString();
    	} catch (Throwable e) {
    		logger.severe("Unable to fetch index snapshot restore details: " + e.getMessage());
    		return null;
    	}
    }
    
    
    /**
     * Command to export the Search index.
     * @param indexName Name of the Search index.
     * @return any information or error to display
     */
    @CliCommand(value = "index export start", help = "Export the Search Index")
    public String exportIndex(@CliOption(key = { "", "i", "indexName" }, mandatory = true, help = "Search Index name to export") String indexName,
    				@CliOption(key = { "", "o", "exportLocation" }, mandatory = true, help = "Location of the exported index") String exportLocation,
    				@CliOption(key = { "", "d", "delimiter" }, help = "field delimiting character") String delimiter,
    				@CliOption(key = { "", "q", "qualifier" }, help = "qualifier character") String qualifier) {

    	// When the option is omitted, the delimiter defaults to '|' and the qualifier to '"'.
    	Character delimiterCharacter = null;
    	Character qualifierCharacter = null;
    	
    	try {
    		RESTConnection connection = context.getConnection();
    		if (delimiter == null) {
    			delimiterCharacter = '|';
    		} else {
    			// unescapeJava turns a typed escape such as \t into a real tab, and only the first
    			// character is kept, so ";;" becomes ';'. An empty value makes charAt throw, which
    			// the Throwable handler reports as text.
    			delimiter = StringEscapeUtils.unescapeJava(delimiter);
    			delimiterCharacter = delimiter.charAt(0);
    		}
    		if (qualifier == null) {
    			qualifierCharacter = '"';
    		} else {
    			qualifier = StringEscapeUtils.unescapeJava(qualifier);
    			// The qualifier follows the same unescape-and-first-character rule as the
    			// delimiter.
    			qualifierCharacter = qualifier.charAt(0);
    		}
    		JSONObject jsonObject = new JSONObject();
    		jsonObject.put("indexName", indexName);
    		jsonObject.put("exportLocation", exportLocation);
    		jsonObject.put("delimiter", delimiterCharacter);
    		jsonObject.put("qualifier", qualifierCharacter);
    		// POST to /export with the index name, location and the two single characters in the
    		// JSON body.
    		String response = connection.post(SEARCHINDEX_SERVICE_URL + "/export", jsonObject, MediaType.APPLICATION_JSON_TYPE);
    		JSONObject responseObj = new JSONObject(response);
    		// exportCode must be an integer: 0 means an export is already running, 2 a missing
    		// index, 3 a missing location. Any other value, such as 1, is reported as started.
    		int responseCode = (int) responseObj.get("exportCode");
    		if (responseCode == 0) {
    			return "Index export already in progress";
    		} else if (responseCode == 2) {
    			return "Index doesn't exist";
    		}else if (responseCode == 3) {
    			return "Index export location doesn't exist";
    		} else {
    			return "Index export initiated for : " + indexName;
    		}
    	} catch (CliRESTException e) {
    		// Unlike the non-export commands, these failures are both logged and returned as
    		// console text.
    		if (e.getStatus().equals(Response.Status.UNAUTHORIZED)) {
    			logger.severe("User not authorized to export index [" + indexName + "]");
    			return "User not authorized to export search index [" + indexName + "]";
    		} else {
    			logger.severe("Unable to export search index {" + indexName + "]");
    			return "Unable to export search index [" + indexName + "]: " + e.getMessage();
    		}
    	} catch (Throwable e) {
    		// Covers non-REST errors, such as a bad escape in an option, a non-JSON reply or a
    		// non-integer exportCode.
    		logger.severe("Unable to export search index: " + indexName);
    		return "Unable to export search index: " + e.getMessage();
    	}
    }
    
    /**
     * Command to cancel the index export.
     * 
     * @return a message to be displayed in the console
     */
    @CliCommand(value = "index export cancel" , help = "Cancel the index export")
    public String cancelExportIndex(@CliOption(key = { "", "i", "exportId" }, mandatory = true, help = "Cancel Search Index Export") String exportId) {
    	try {
    		RESTConnection connection = context.getConnection();
    		// Cancellation is sent as a GET, with the export id placed in the path.
    		String result = connection.get(SEARCHINDEX_SERVICE_URL + String.format("/export/cancel/%s", exportId), MediaType.APPLICATION_JSON_TYPE);
    		JSONObject responseObj = new JSONObject(result);
    		// cancelCode 0 means no matching export was running, and every other value is reported
    		// as cancelled.
    		int responseCode = (int) responseObj.get("cancelCode");
    		if (responseCode == 0) {
    			return "No export for the index " + exportId + " in progress";
    		} else {
    			return "Index export cancelled for [" + exportId + "]";
    		}
    		
    	} catch (CliRESTException e) {
    		// Unauthorized gets its own message, and other REST statuses append the exception
    		// message to the returned text.
    		if (e.getStatus().equals(Response.Status.UNAUTHORIZED)) {
    			logger.severe("User not authorized to cancel export index [" + exportId + "]");
    			return "User not authorized to cancel export index [" + exportId + "]";
    		} else {
    			logger.severe("Unable to cancel export index {" + exportId + "]");
    			return "Unable to cancel export index [" + exportId + "]: " + e.getMessage();
    		}
    	} catch (Throwable e) {
    		logger.severe("Unable to export search index: " + exportId);
    		return "Unable to export search index: " + e.getMessage();
    	}
    }
    
    /**
     * Command to check the export progress for all the indexes being exported.
     * 
     * @return a list of progress of indexes being exported or a message to be displayed in the console
     */
    @CliCommand(value = "index export progress", help = "Get progress of all the indexes which are being exported")
    public String exportIndexProgress(@CliOption(key = { "f", "filePath" }, help = "File to write progress status of all the indexes being exported") String filePath) {
    	try {
    		RESTConnection connection = context.getConnection();
    		String indexJSONstr = connection.get(SEARCHINDEX_SERVICE_URL + "/export/progress", MediaType.APPLICATION_JSON_TYPE);
    		// An empty array returns the message below before any file is opened, so no file is
    		// created when nothing is exporting.
    		JSONArray jsonArray = new JSONArray(indexJSONstr);
    		if (jsonArray == null || jsonArray.length() == 0)
    			return "No Index export in progress";
    		
    		//write to file
    		if (filePath != null) {
    			File exportIndexProgress = new File(filePath);
    			// The file is written before the console table is built, with one row per export
    			// in reply order.
    			try (Writer writer = new BufferedWriter(new FileWriter(exportIndexProgress))) {
    			writer.write("EXPORT ID,INDEX NAME,TOTAL RECORDS,RECORDS EXPORTED,EXPORT LOCATION\n");
    			if (jsonArray.length() > 0) {
    				StringBuilder data = new StringBuilder();
    				for(int index = 0; index < jsonArray.length(); index++) {
    					JSONObject export = (JSONObject) jsonArray.get(index);
    					// For id 7, index orders, 1000 total, 250 exported and location /data/out,
    					// the row is "7,orders,1000,250,/data/out".
    					data.append(export.get("id")).append(",").append(export.get("indexName")).append(",")
    					.append(export.get("totalRecords")).append(",").append(export.get("recordsExported")).append(",")
    					.append(export.get("exportLocation")).append("\n");
    					writer.write(data.toString());
    					data.setLength(0);
    				}
    			}
    			}
    		}
    		
			// console message
				ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
				// The five console columns match the file header's order and JSON keys.
				tableGenerator.addHeader("export id", "id");
				tableGenerator.addHeader("index name", "indexName");
				tableGenerator.addHeader("total records", "totalRecords");
				tableGenerator.addHeader("records exported", "recordsExported");
				tableGenerator.addHeader("export location", "exportLocation");
				return tableGenerator.generateTable(jsonArray);
    	} catch (CliRESTException e) {
    		// Unauthorized returns a fixed message, and any other REST status returns the text
    		// followed by the exception message.
    		if (e.getStatus().equals(Response.Status.UNAUTHORIZED)) {
    			logger.severe("User not authorized to check progress");
    			return "User not authorized to check progress";
    		} else {
    			logger.severe("Unable to check export progress");
    			return "Unable to check export progress" + e.getMessage();
    		}
    	} catch (Throwable e) {
    		logger.severe("Unable to check export progress");
    		return "Unable to check export progress" + e.getMessage();
    	}
    }
    
}
