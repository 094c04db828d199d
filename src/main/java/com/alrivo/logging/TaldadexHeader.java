/*
 * A Log4j lookup plugin that, for the key "logHeader", builds a text banner. The banner describes
 * the JVM, host memory, version, cluster name and node IP. Once the local node is ready, it also
 * covers license details, cluster members and application status counts. getHeader appends to one
 * StringBuffer while getServerState fills a second buffer with cluster-state tables. The second
 * buffer is appended in a finally block, so partial output still appears. Metadata repository
 * errors are written into the header, and any other Throwable is swallowed so that building the
 * header does not break logging.
 */
package com.alrivo.logging;

import com.alrivo.appmanager.AppManagerServerLocation;
import com.alrivo.appmanager.FlowUtil;
import com.alrivo.license.LicenseManager;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.Version;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.utils.AppStateMapper;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.TableUtility;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.UUID;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.AbstractLookup;

/**
 * Registered as a lookup, so a layout can reference it as ${TaldadexHeader:logHeader}.
 */
@Plugin(name = "TaldadexHeader", category = "Lookup")
public class TaldadexHeader extends AbstractLookup
{

    final String lineSep = System.lineSeparator();
    /**
     * Already ends with a line separator, so the text after each separator starts on a fresh line.
     */
    final String SectionSep = "==============================================================================================================================================================================" + System.lineSeparator();

    @Override
    public String lookup(LogEvent event, String key)
    {
        if (key.equals("logHeader"))
        {
            return getHeader();
        }
        else
        {
            // Any other key returns a fixed hint string instead of null, so the layout still
            // prints something.
            return "LogHeader Key not passed please see server log4j configuration";
        }
    }

    public String getHeader()
    {
        StringBuffer headerBuf = new StringBuffer(SectionSep);

        headerBuf.append("Taldadex Server global environment Header");
        headerBuf.append(lineSep);
        headerBuf.append("System Time : " + LocalDateTime.now() + ", System TimeZone : " + TimeZone.getDefault().getDisplayName());
        headerBuf.append(lineSep);
        headerBuf.append(SectionSep);
        headerBuf.append("Taldadex Server JVM details");
        headerBuf.append(lineSep);
        headerBuf.append("Operating System : " + System.getProperty("os.name") + "," + System.getProperty("os.version") + ", OS Architecture : " + System.getProperty("os.arch"));
        headerBuf.append(lineSep);
        headerBuf.append("Java Vendor : " + System.getProperty("java.vendor") + ", Java Version : " + System.getProperty("java.version"));
        headerBuf.append(lineSep);
        headerBuf.append("Number of CPUs JVM : " + Runtime.getRuntime().availableProcessors());
        headerBuf.append(lineSep);
        long MaxMem = Runtime.getRuntime().maxMemory();
        headerBuf.append("JVM Max Memory : " + bytesToHumanReadable(MaxMem));
        headerBuf.append(lineSep);
        long FreeMem = Runtime.getRuntime().freeMemory();
        long TotalMem = Runtime.getRuntime().totalMemory();
        // Heap still available is the max heap minus the part in use (total minus free), which
        // counts heap not yet reserved by the JVM. For example, max 4096 MB, total 1024 MB and
        // free 256 MB give 3328 MB free.
        long ActualFree = (MaxMem) - (TotalMem - FreeMem);
        headerBuf.append("JVM Free Memory : " + bytesToHumanReadable(ActualFree));
        headerBuf.append(lineSep);
        // This works out to total minus free; with the numbers above, 768 MB.
        long UsedMem = MaxMem - ActualFree;
        headerBuf.append("JVM Used Memory : " + bytesToHumanReadable(UsedMem));
        headerBuf.append(lineSep);
        headerBuf.append(SectionSep);
        headerBuf.append("Taldadex Server specific configuration");
        headerBuf.append(lineSep);
        headerBuf.append(Version.getVersionString());
        headerBuf.append(lineSep);
        headerBuf.append("Cluster configuration");
        headerBuf.append(lineSep);
        // Appends nothing when the properties file cannot be read, leaving the line empty.
        getClusterName(headerBuf);
        headerBuf.append(lineSep);
        getNodeIp(headerBuf);

        // Collects the readiness line and all rendered tables separately, so they land after the
        // licensing lines that getServerState writes to headerBuf.
        StringBuffer clusterState = new StringBuffer();
        try
        {
            try
            {
                headerBuf.append(lineSep);
                getServerState(headerBuf, clusterState);
            }
            catch (MetaDataRepositoryException mex)
            {
                // The cause's message goes in first, then a fixed error note, all in headerBuf
                // before any cluster state.
                headerBuf.append(mex.getCause().getMessage());
                headerBuf.append("Error while fetching Server State");
                headerBuf.append(lineSep);
                headerBuf.append("Server logging layer must not cause application or server error");
            }
        }
        catch (Throwable e)
        {
            // building the header must never break logging
        }
        finally
        {
            // Runs whether or not fetching failed, so whatever clusterState gathered before an
            // error still appears, followed by a closing separator.
            headerBuf.append(clusterState);
            headerBuf.append(lineSep);
            headerBuf.append(SectionSep);
        }

        return headerBuf.toString();
    }

    /**
     * Looks up the AppManager's server record in the metadata repository and builds a one-column
     * table. It lists the metadata DB vendor, metadata location, AppManager URI and the local
     * server's deployment groups. Repository errors propagate to getServerState and from there to
     * getHeader.
     */
    private TableUtility.Table appGeneralSection(Server localServer) throws MetaDataRepositoryException
    {
        UUID serverId = AppManagerServerLocation.getAppManagerServerId();
        MetaInfo.Server appServer = (MetaInfo.Server) MetadataRepository.getINSTANCE().getMetaObjectByUUID(serverId, WASecurityManager.get().getTOKEN());

        TableUtility.Column[] columns = new TableUtility.Column[1];
        columns[0] = new TableUtility.Column("Application Environment Details", 40);
        TableUtility.Table AppGeneralSection = new TableUtility.Table("Applications Section", true, columns, true, true);
        String mdr = System.getProperty("taldadex.cluster.MetadataDB");
        
        // An unset system property is shown as derby.
        AppGeneralSection.addMessageBlockRow("Metadata Database Vendor : " + (mdr == null ? "derby" : mdr));
        AppGeneralSection.addMessageBlockRow("Metadata Location : " + MetaDataDBOps.DBLocation);
        AppGeneralSection.addMessageBlockRow("AppManager on node : " + appServer.getWebBaseUri());
        AppGeneralSection.addMessageBlockRow("Deployment groups served : " + localServer.getDeploymentGroups());
        return AppGeneralSection;
    }

    /**
     * Writes license lines to headerBuf and cluster tables to clusterState. Beyond the readiness
     * line, nothing is added unless the local node reports ready.
     */
    private void getServerState(StringBuffer headerBuf, StringBuffer clusterState) throws MetaDataRepositoryException
    {

        if (Server.getServer() != null)
        {
    	
            Server localServer = Server.getServer();
            clusterState.append("Is node done initializing: " + localServer.isNodeReady());
            clusterState.append(lineSep);
            if (localServer.isNodeReady())
            {
                headerBuf.append("Licensing Information");
                headerBuf.append(lineSep);
                headerBuf.append("Expiration : " + LicenseManager.get().getExpiry());
                headerBuf.append(lineSep);
                // A node count of Integer.MAX_VALUE is shown as a cloud license instead of a
                // number.
                if(LicenseManager.get().getNumberOfNodes() == Integer.MAX_VALUE)
                	headerBuf.append("Type of License in use: Cloud License");
                else
                	headerBuf.append("Number of Nodes : " + LicenseManager.get().getNumberOfNodes());

                headerBuf.append(lineSep);
                headerBuf.append("Total number of logical CPU : " + LicenseManager.get().getClusterSize());
                headerBuf.append(lineSep);
                headerBuf.append("Options enabled for this License");
                headerBuf.append(lineSep);
                List<String> optionsList = LicenseManager.get().getLicenseOptions();
                for (String option : optionsList)
                {
                    headerBuf.append(option + " ");
                }
                headerBuf.append(lineSep);
                // Shows 9081 when the property is unset.
                headerBuf.append("HttpsPort : " + System.getProperty("taldadex.node.httpsPort", "9081"));
                headerBuf.append(lineSep);
                // Every SERVER entity is listed, and the member count row uses this set's size.
                Set<?> servers = MetadataRepository.getINSTANCE().getByEntityType(EntityType.SERVER, WASecurityManager.get().getTOKEN());
                Iterator<?> srvItr = servers.iterator();

                clusterState.append(SectionSep);
                TableUtility.TableStack tblStack = new TableUtility.TableStack();
                TableUtility.Column[] srvCols = new TableUtility.Column[3];
                srvCols[0] = new TableUtility.Column("Server/Agent Name", 20);
                srvCols[1] = new TableUtility.Column("Server/Agent WebUri", 20);
                srvCols[2] = new TableUtility.Column("Creation Time", 20);
                TableUtility.Table srvTbl = new TableUtility.Table("Cluster Section", true, srvCols, true, true);
                srvTbl.addMessageBlockRow("Number of active members: " + servers.size());
                srvTbl.addDividerRow();
                String whatIsit = null;
                while (srvItr.hasNext())
                {

                    MetaInfo.Server srv = (MetaInfo.Server) srvItr.next();
                    if (srv.isAgent)
                        whatIsit = "Agent";
                    else
                        whatIsit = "Server";
                    Object[] lineData = new Object[3];
                    lineData[0] = whatIsit + " : " + srv.name;
                    // Agents show their full name in the URI column; servers show their web base
                    // URI.
                    lineData[1] = whatIsit + " : " + ((srv.isAgent) ? (srv.getFullName()) : srv.getWebBaseUri());
                    lineData[2] = whatIsit + " : " + Utility.getLocalDateTime(srv.ctime);
                    srvTbl.addRow(lineData);

                }
                tblStack.add(srvTbl);
                // get applications

                TableUtility.Table AppGeneralSection = appGeneralSection(localServer);
                tblStack.add(AppGeneralSection);
    			localServer.getAppManager();
				List<MetaInfo.Flow> appList = MetadataRepository.getINSTANCE().getAllApplications(WASecurityManager.get().getTOKEN());
                HashMap<String, Integer> appMap = new HashMap<String, Integer>();
                // Pre-seeds the known statuses at zero; only statuses present as keys get counted
                // below.
                initializeAppMap(appMap);
                HashMap<String, ArrayList> crashMap = new HashMap<String, ArrayList>();

                if (appList.isEmpty())
                {
                    AppGeneralSection.addMessageBlockRow("No Applications Found");
                    clusterState.append(tblStack);
                }
                else
                {
                    for (MetaInfo.Flow app : appList)
                    {
        				MetaInfo.StatusInfo sInfo = FlowUtil.getCurrentStatus(app.getUuid());
                        String statusString = sInfo.getStatus().name().toLowerCase();

                        // The crash state's mapped name, lowercased; a CRASH status is renamed to
                        // it so the count and the crash details share one key.
                        String termStateStr = AppStateMapper.getMappedFinalState(MetaInfo.StatusInfo.Status.CRASH.name()).toLowerCase();

                        if (statusString.equalsIgnoreCase(MetaInfo.StatusInfo.Status.CRASH.name()))
                        {
                            statusString = termStateStr;
                        }
                        // A status missing from the seeded keys is not counted, though the app
                        // still adds to the total passed to renderTables.
                        if (appMap.containsKey(statusString))
                        {
                            int oldCount = appMap.get(statusString);
                            int newCount = oldCount + 1;
                            appMap.replace(statusString, oldCount, newCount);

                        }

                        if (statusString.equals(termStateStr))
                        {
                            // Apps sharing a full name replace the earlier entry. Fields are added
                            // in this order: create time, recovery yes or no, recovery period,
                            // exception store or "None", validation flag, validation interval.
                            initializeCrashMapEntry(crashMap, app.getFullName());
                            ArrayList<Object> fields = crashMap.get(app.getFullName());
        					fields.add(Utility.getLocalDateTime(app.getCtime()).toString());
        					if (app.getRecoveryType() > 0)
        						fields.add("yes");
                            else
        						fields.add("no");
        					fields.add(app.getRecoveryPeriod());

        					if (app.getExceptionstoreName() == null || app.getExceptionstoreName().isEmpty())
        						fields.add("None");
                            else
        						fields.add(app.getExceptionstoreName());
        					fields.add(app.isDataValidationEnabled());
        					fields.add(app.getDataValidationInterval());
                        }
                    }
                    // Reached only for a non-empty list; the empty case appends the stack directly
                    // with a "No Applications Found" row.
                    renderTables(tblStack, crashMap, appMap, appList.size(), clusterState);
                }

            }

        }
        else
            clusterState.append("Is node done initializing: false");
    }

    /**
     * Renders a status-to-count table, plus a crash detail table when the crash count is above
     * zero, and appends the whole stack's text to clusterState.
     */
    private void renderTables(TableUtility.TableStack tblStack, HashMap<String, ArrayList> crashMap, HashMap<String, Integer> appMap, int size, StringBuffer clusterState)
    {
        TableUtility.Column[] statuscols = new TableUtility.Column[2];
        statuscols[0] = new TableUtility.Column("Status", 20);
        statuscols[1] = new TableUtility.Column("Count", 20);

        TableUtility.Table appTbl = new TableUtility.Table("Total number of Applications : " + size, true, statuscols, true, true);

        if (!appMap.isEmpty())
        {

            // Rows follow HashMap iteration order, not the order in which initializeAppMap seeded
            // them.
            for (Map.Entry<String, Integer> entry : appMap.entrySet())
            {
                String status = (String) entry.getKey();
                if (status.equalsIgnoreCase(MetaInfo.StatusInfo.Status.CRASH.name()))
                {
                    status = AppStateMapper.getMappedFinalState(MetaInfo.StatusInfo.Status.CRASH.name());
                }

                String[] statCol = { "Status", status };
                String[] cuntCol = { "Count", entry.getValue().toString() };
                Object[] lineData = new Object[2];
                lineData[0] = statCol[1];
                lineData[1] = cuntCol[1];
                appTbl.addRow(lineData);
            }
            tblStack.add(appTbl);

            // The crash key is always seeded by initializeAppMap, so this get returns a count
            // rather than null.
            if (appMap.get(AppStateMapper.getMappedFinalState(MetaInfo.StatusInfo.Status.CRASH.name()).toLowerCase()) > 0)
            {
                TableUtility.Column[] columns = new TableUtility.Column[5];
                columns[0] = new TableUtility.Column("App Name", 20);
                columns[1] = new TableUtility.Column("Create Time", 20);
                columns[2] = new TableUtility.Column("Recovery Enabled", 20);
                columns[3] = new TableUtility.Column("Recovery Period", 20);
                columns[4] = new TableUtility.Column("Exception Store", 20);

                TableUtility.Table crashtbl = new TableUtility.Table(AppStateMapper.getMappedFinalState(MetaInfo.StatusInfo.Status.CRASH.name()) + " Applications", true, columns, true, true);

                // Only the first four collected fields are shown; the validation flag and interval
                // are gathered but not displayed.
                for (Map.Entry<String, ArrayList> entry : crashMap.entrySet())
                {
                    ArrayList<Object> fields = entry.getValue();
                    String[] name = { "App Name", entry.getKey() };
                    String[] createTime = { "Create Time", fields.get(0).toString() };
                    String[] RecoveryType = { "Recovery Enabled", fields.get(1).toString() };
                    String[] RecoveryPeriod = { "Recovery Period", fields.get(2).toString() };
                    String[] ExceptionStore = { "Exception Store", fields.get(3).toString() };
                    Object[] lineData = new Object[5];
                    lineData[0] = name[1];
                    lineData[1] = createTime[1];
                    lineData[2] = RecoveryType[1];
                    lineData[3] = RecoveryPeriod[1];
                    lineData[4] = ExceptionStore[1];
                    crashtbl.addRow(lineData);
                }
                tblStack.add(crashtbl);
            }
            else
            {
                appTbl.addDividerRow();
                appTbl.addMessageBlockRow("No " + AppStateMapper.getMappedFinalState(MetaInfo.StatusInfo.Status.CRASH.name()) + " applications found");
            }
        }
        else
        {

            // Reached only if appMap has no entries; the map getServerState passes is always
            // seeded.
            appTbl.addMessageBlockRow("No Applications found at the time of writing this header");
            tblStack.add(appTbl);

        }

        clusterState.append(tblStack.toString());
    }

    private void initializeCrashMapEntry(HashMap crashMap, String AppName)
    {
        // Replaces any list already stored under the same name.
        crashMap.put(AppName, new ArrayList<>());
    }

    private void initializeAppMap(HashMap appMap)
    {
        appMap.put("running", 0);
        appMap.put("deployed", 0);
        appMap.put("stopped", 0);
        appMap.put("quiesced", 0);
        // The crash key uses the same lowercased mapped name that getServerState counts under.
        appMap.put(AppStateMapper.getMappedFinalState(MetaInfo.StatusInfo.Status.CRASH.name()).toLowerCase(), 0);
        appMap.put("created", 0);

    }

    /**
     * Reads the cluster name from the file named by a system property, falling back to
     * conf/startUp.properties under the platform home. If loading fails with an IOException, it
     * prints to standard output and appends nothing.
     */
    private void getClusterName(StringBuffer headerBuf)
    {

        String fp = System.getProperty("taldadex.cluster.config.file.path");
        String fph = System.getProperty("com.alrivo.platform.home");
        FileInputStream fis = null;
        Properties props = null;
        if (fp == null)
        {
            // fall back to the startup properties under the platform home
            fp = fph + File.separator + "conf" + File.separator + "startUp.properties";
        }
        try
        {
            fis = new FileInputStream(fp);
            props = new Properties();
            props.load(fis);
        }

        catch (IOException ex)
        {
            System.out.println("Error loading properties from file" + ex.getMessage());
            return;
        }
        // A file without WAClusterName appends "Cluster Name:null".
        headerBuf.append("Cluster Name:" + props.getProperty("WAClusterName"));
    }

    /**
     * Appends the local host address, or the exception message if the host cannot be resolved.
     */
    private void getNodeIp(StringBuffer headerBuf)
    {
        String ipAdr = null;
        try
        {
            ipAdr = InetAddress.getLocalHost().getHostAddress();
            headerBuf.append("Node IP:" + ipAdr);
        }
        catch (UnknownHostException exe)
        {
            headerBuf.append(exe.getMessage());
        }

    }

    /**
     * Formats a byte count in binary units, rounded to two decimals by scaling by 100 before
     * Math.round. For example, 1536 gives 1.5 KB and 5368709120 gives 5.0 GB.
     */
    private String bytesToHumanReadable(long bytes)
    {

        double kilobyte = 1024.0;
        double megabyte = kilobyte * 1024.0;
        double gigabyte = megabyte * 1024.0;
        double terabyte = gigabyte * 1024.0;

        if (bytes >= 0 && bytes < kilobyte)
        {
            // Small counts stay exact, for example "512 B".
            return bytes + " B";

        }
        else if (bytes >= kilobyte && bytes < megabyte)
        {
            double rnd2 = Math.round((bytes / kilobyte) * 100);

            return (rnd2 / 100.0) + " KB";

        }
        else if (bytes >= megabyte && bytes < gigabyte)
        {
            double rnd2 = Math.round((bytes / megabyte) * 100);

            return (rnd2 / 100.0) + " MB";

        }
        else if (bytes >= gigabyte && bytes < terabyte)
        {
            double rnd2 = Math.round((bytes / gigabyte) * 100);

            return (rnd2 / 100.0) + " GB";

        }
        else if (bytes >= terabyte)
        {
            double rnd2 = Math.round((bytes / terabyte) * 100);

            return (rnd2 / 100.0) + " TB";

        }
        else
        {
            // Only negative values reach here, for example -1 gives "-1 Bytes".
            return bytes + " Bytes";

        }
    }
}
