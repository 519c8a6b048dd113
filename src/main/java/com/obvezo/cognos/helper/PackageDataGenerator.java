/*
 * Builds a tabular data set from a package's metadata. Selected names are matched against the
 * package metadata document, and each match becomes a ReportSpecItem. The items feed a generated
 * report specification, which is rendered as CSV and parsed. generateData runs this on a worker
 * thread and polls it so that a cancel flag can end the wait, trying each entry of cognosVersion
 * in turn until a render returns something. The item list and the name-count map are instance
 * state shared by the parsing methods, and getReportSpecItems clears both before each build.
 */
package com.obvezo.cognos.helper;

import com.obvezo.cognos.Copyright;
import com.obvezo.cognos.common.CognosUtil;
import com.obvezo.cognos.common.Constant;
import com.obvezo.cognos.common.ReportSpecItem;
import com.obvezo.cognos.common.TracerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPException;

import org.apache.axis.attachments.AttachmentPart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes state inherited from DataGenerator: the worker thread, the cancel flag,
 * cognosVersion, typeList and columnCount.
 */
@Copyright("\r\n\r\nLicensed Materials - Property of Acme\r\n\r\nAcme Products: Modeler Common\r\n\r\n\u00a9 Copyright Acme Corp. 1994, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Acme Corp.\r\n\r\n")
public class PackageDataGenerator extends DataGenerator
{
    /**
     * Items built for the current selection, in the order their names were looked up; the
     * generated specification is built from this list.
     */
    private List<ReportSpecItem> reportSpecItems;
    /**
     * Passed to CognosUtil.getNonDuplicateName so that data item names stay distinct across one
     * selection; cleared together with the item list.
     */
    private Map<String, Integer> existedNames;

    public PackageDataGenerator(CognosConnection connection)
    {
        super(connection);
        reportSpecItems= new ArrayList<ReportSpecItem>();
        existedNames= new HashMap<String, Integer>();
    }

    /**
     * Blocks the caller until the worker finishes or cancel is set, checking every 100 ms. Returns
     * the connection's error code, which is 0 when the data was produced. cognosVersion must hold
     * at least one entry, because its first entry is used to create the unrevised specification.
     */
    public int generateData(final String pckSearchPath, final String[] selectedQueryItems, final String parameters[], final String parameterValues[], final boolean autoSummary)
    {
        generateDataThread= new Thread( new Runnable()
        {
            public void run()
            {
                // Resets the error so that the code returned at the end reflects only this run.
                getConnection().setErrorInfo(0);
                
                constructReportSpecItems(pckSearchPath, selectedQueryItems);
                
                // 208 when no selected name matched a usable metadata node, including when the
                // metadata document could not be read.
                if(reportSpecItems.size() == 0)
                {
                    getConnection().setErrorInfo(208);
                    TracerManager.traceError("PackageDataGenerator", "Thread.run", getConnection().getErrorMessage());
                    return;
                }

                ReportGenerator reportGenerator = new ReportGenerator();
                // The specification is generated once, for the first version; the loop below only
                // revises this text for each version tried.
                String orgRepSpec = reportGenerator.createReportSpecification(pckSearchPath, reportSpecItems, true, autoSummary, cognosVersion[0]);
                
                TracerManager.traceDebug("PackageDataGenerator", "Thread.run", "Unrevised Reportspec = " + orgRepSpec);
                
                // A null specification also ends the run with 208, before any version is tried.
                if(orgRepSpec == null)
                {
                    getConnection().setErrorInfo(208);
                    TracerManager.traceError("PackageDataGenerator", "Thread.run", getConnection().getErrorMessage());
                    return;
                }
                
                // each revision starts from the unrevised specification
                String repSpec = orgRepSpec;
                for (int i = 0; i < cognosVersion.length; ++i) {
                    TracerManager.traceDebug(
                            "PackageDataGenerator",
                            "Thread.run",
                            "Execute report by cognos " + cognosVersion[i]);
                    // Cleared on each attempt, so an error from an earlier version does not carry
                    // into a later attempt.
                    getConnection().setErrorInfo(0);
                    repSpec = ReportGenerator.reviseReportSpecVersionBeforeRender(
                            orgRepSpec,
                            cognosVersion[i]);

                    TracerManager.traceDebug("PackageDataGenerator", "Thread.run", "Reportspec = " + repSpec);

                    if (repSpec == null) {
                        // A version whose revision fails is skipped; the run ends with 208 only
                        // when that version is the last one.
                        if (i == cognosVersion.length - 1) {
                            getConnection().setErrorInfo(208);
                            TracerManager.traceError(
                                    "PackageDataGenerator",
                                    "Thread.run",
                                    getConnection().getErrorMessage());
                        }
                        continue;
                    }
                    
                    // Column types come from the generator that built the unrevised specification,
                    // so they are the same for every version tried.
                    typeList= reportGenerator.getColumnStorageTypes();
                    checkDateTypeSelected();
                    columnCount= typeList.length;

                    // Requests CSV output; an attachment or a file is parsed, and any other
                    // non-null result is treated as a failure.
                    Object data = getConnection().getReportHelper().renderReportSpecification(
                            pckSearchPath, repSpec, parameters, parameterValues, Constant.REP_CSV);
                    if (data != null) {
                        Map<String, String> advancedSettings = getConnection().getCMServiceWrapper().getAdvancedSettings();
                        if (data instanceof AttachmentPart) {
                            try {
                                parseAttachment(
                                        ((AttachmentPart) data).getDataHandler().getInputStream(),
                                        advancedSettings);
                            } catch (IOException ex) {
                                getConnection().setErrorInfo(205);
                                TracerManager.traceError("PackageDataGenerator", "Thread.run", ex);
                            } catch (SOAPException ex) {
                                getConnection().setErrorInfo(205);
                                TracerManager.traceError("PackageDataGenerator", "Thread.run", ex);
                            }
                        } else if (data instanceof File) {
                            try {
                                // The file is recorded on the generator before its stream is
                                // parsed.
                                setInputFile((File) data);
                                parseAttachment(new FileInputStream((File) data), advancedSettings);
                            } catch (FileNotFoundException ex) {
                                getConnection().setErrorInfo(205);
                                TracerManager.traceError("PackageDataGenerator", "Thread.run", ex);
                            }
                        } else {
                            // Uses the report service's own error code when it has one, and 214
                            // only when it reported none.
                            int errorCode = getConnection().getReportServiceWrapper().getErrorCode();
                            if (errorCode != 0) {
                                getConnection().setErrorInfo(errorCode);
                            } else {
                                getConnection()
                                        .setErrorInfo(214);
                            }
                            TracerManager.traceError(
                                    "PackageDataGenerator",
                                    "Thread.run",
                                    getConnection().getErrorMessage());
                        }
                        // Any non-null render ends the loop, even when the result could not be
                        // parsed, so later versions are tried only after a null render.
                        break;
                    } else {
                        // A null render records the service's error, or 201, and lets the next
                        // version be tried; after the last version, this code is what the caller
                        // gets.
                        int errorCode = getConnection().getReportServiceWrapper().getErrorCode();
                        if (errorCode != 0) {
                            getConnection().setErrorInfo(errorCode);
                        } else {
                            getConnection().setErrorInfo(201);
                        }
                        TracerManager.traceError(
                                "PackageDataGenerator",
                                "Thread.run",
                                getConnection().getErrorMessage());
                    }
                }
            }
        } );
        
        generateDataThread.start();
        
        try
        {
            // Polls rather than joins, so a cancel flag set by another thread ends the wait within
            // about 100 ms.
            while(!cancel && generateDataThread.isAlive())
                Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
        }

        if (cancel)
        {
            // On cancel the worker may still be running, so the connection is asked to stop data
            // generation before the thread is interrupted.
            getConnection().cancelDataGeneration();
        }
        // The flag is reset so that the next call starts uncancelled, and the thread reference is
        // dropped.
        cancel= false;
        generateDataThread.interrupt();
        generateDataThread = null;

        return getConnection().getErrorCode();
    }
    
    /**
     * Fetches the package metadata as a DOM document and resolves the names against it; the item
     * list and name counts are cleared only when a document is returned.
     */
    private void constructReportSpecItems(String pckSearchPath, String[] selectedQueryItems)
    {
        PackageHelper helper = new PackageHelper(getConnection());
        Document doc = helper.getPackageMetadataAsDoc(pckSearchPath);
        if(doc != null)
        {
            getReportSpecItems(doc, selectedQueryItems);
        }
    }

    /**
     * Looks up each name from the document element in the given order, so the item list follows
     * the selection order; a name with no match adds nothing.
     */
    private void getReportSpecItems(Document queryDoc, String[] selectedQueryItems)
    {
        reportSpecItems.clear();
        existedNames.clear();
        
        Element refNode= queryDoc.getDocumentElement();
        for(String queryItemName : selectedQueryItems)
        {
            getSelectItemsInformation(refNode, queryItemName);
        }
    }

    private void getSelectItemsInformation(Node node, String queryItemName)
    {
        Node selectItem= getSelectItemNode(node, queryItemName);
        if(selectItem != null)
        {
            parseSelectItem(selectItem);
        }
    }
    
    /**
     * Depth-first, pre-order search for the first descendant whose fullName attribute equals the
     * name, ignoring case. Each node is tested before its children, and the starting node itself
     * is never tested. Nodes without attributes, such as text nodes, return null from
     * getAttributes and are only descended into. Example: for a querySubject holding two query
     * items, the querySubject is tested first, then the first query item and its subtree, then the
     * second.
     */
    private Node getSelectItemNode(Node node, String queryItemName)
    {
        NodeList children= node.getChildNodes();
        
        for(int i=0; i<children.getLength(); ++i)
        {
            Node child= children.item(i);
            
            NamedNodeMap attrs= child.getAttributes();
            Node fullNameNode= attrs == null ? null : attrs.getNamedItem("fullName");
            if(fullNameNode != null)
            {
                String fullName= fullNameNode.getNodeValue();
                if(fullName != null && fullName.equalsIgnoreCase(queryItemName))
                    return child;
            }
            
            Node result= getSelectItemNode(child, queryItemName);
            if(result != null)
                return result;
        }
        
        return null;
    }
    
    /**
     * Chooses the item kind from the element name, ignoring case. An unrecognised element adds
     * nothing, and neither does a queryItem with neither a querySubject nor a level above it.
     */
    private void parseSelectItem(Node selectItem)
    {
        ReportSpecItem itemInfo= null;
        String name= selectItem.getNodeName();
        if(name.equalsIgnoreCase("queryItem"))
        {
            String type= getQueryItemType(selectItem);
            if(type != null)
            {
                if(type.equalsIgnoreCase("dataItemMemberProperty"))
                    itemInfo= parseQueryDMItemInfo(selectItem);
                else if(type.equalsIgnoreCase("dataItem"))
                {
                    itemInfo= new ReportSpecItem();
                    itemInfo.itemType= "dataItem";
                    // The name, fullName and field_type attributes must be present: getNamedItem
                    // returns null for a missing one, and the chained getNodeValue would then
                    // throw.
                    String uniqueName = CognosUtil.getNonDuplicateName(selectItem.getAttributes()
                            .getNamedItem("name").getNodeValue(), existedNames);
                    itemInfo.att_queryItemName= uniqueName;
                    itemInfo.att_queryItemfullname= selectItem.getAttributes().getNamedItem("fullName").getNodeValue();
                    itemInfo.att_datetype= selectItem.getAttributes().getNamedItem("field_type").getNodeValue();
                }
            }
        }
        else if(name.equalsIgnoreCase("hierarchy"))
            itemInfo= parseDMHierarchyInfo(selectItem);
        else if(name.equalsIgnoreCase("level"))
            itemInfo= parseDMLevelInfo(selectItem);
        else if(name.equalsIgnoreCase("measure"))
            itemInfo= parseDMMeasureInfo(selectItem);
        else if(name.equalsIgnoreCase("filter"))
            itemInfo= parseDetailFilterInfo(selectItem);
        else if (name.equalsIgnoreCase("calculation")) {
            itemInfo= parseCalculationInfo(selectItem);
            // Static flag on ReportSpecItem, shared by all instances; it is set here and never
            // reset in this class.
            ReportSpecItem.isIncludeCalculations = true;
        }
        
        
        if(itemInfo != null)
            reportSpecItems.add(itemInfo);
    }
    
    // the nearest ancestor decides the type: a query subject makes the item a data item,
    // a level makes it a data item member property
    private String getQueryItemType(Node item)
    {
        if(item == null)
            return null;
        Node parent= item;
        while(true)
        {
            parent= parent.getParentNode();
            if(parent == null)
                return null;
            
            if(parent.getNodeName().equalsIgnoreCase("querySubject"))
                return "dataItem";
            if(parent.getNodeName().equalsIgnoreCase("level"))
                return "dataItemMemberProperty";
        }
    }
    
    /**
     * Walks up from the node's parent to the nearest ancestor whose element name matches, ignoring
     * case; the node itself is not considered. Returns null for a null node, for a null or empty
     * name, or when no ancestor matches.
     */
    private Node lookupUperNode(Node node, String elementName)
    {
        if(node == null || elementName == null || elementName.length() == 0)
            return null;
        
        Node parent= node;
        while(true)
        {
            parent= parent.getParentNode();
            if(parent == null)
                return null;
            
            if(parent.getNodeName().equalsIgnoreCase(elementName))
                return parent;
        }
    }
    
    /**
     * A member property item needs a level, a hierarchy and a regularDimension above it; if any of
     * them is missing, the result is null and nothing is added.
     */
    private ReportSpecItem parseQueryDMItemInfo(Node item)
    {
        ReportSpecItem itemInfo= new ReportSpecItem();
        itemInfo.itemType= "dataItemMemberProperty";
        // The unique name is drawn before the ancestor checks, so it is counted in existedNames
        // even when the item is dropped.
        String uniqueName = CognosUtil.getNonDuplicateName(item.getAttributes()
                .getNamedItem("name").getNodeValue(), existedNames);
        itemInfo.att_queryItemName= uniqueName;
        itemInfo.att_queryItemfullname= item.getAttributes().getNamedItem("fullName").getNodeValue();
        itemInfo.att_datetype= item.getAttributes().getNamedItem("field_type").getNodeValue();
        
        Node level= lookupUperNode(item, "level");
        if(level != null)
        {
            itemInfo.att_LUN= level.getAttributes().getNamedItem("fullName").getNodeValue();
            itemInfo.att_levelName= level.getAttributes().getNamedItem("name").getNodeValue();
            Node hierarchy= lookupUperNode(item, "hierarchy");
            if(hierarchy != null)
            {
                itemInfo.att_HUN= hierarchy.getAttributes().getNamedItem("fullName").getNodeValue();
                itemInfo.att_hierarchyName= hierarchy.getAttributes().getNamedItem("name").getNodeValue();
                Node dimension= lookupUperNode(item, "regularDimension");
                if(dimension != null)
                {
                    itemInfo.att_DUN= dimension.getAttributes().getNamedItem("fullName").getNodeValue();
                    itemInfo.att_dimensionName= dimension.getAttributes().getNamedItem("name").getNodeValue();
                }
                else
                    itemInfo= null;
            }
            else
                itemInfo= null;
        }
        else
            itemInfo= null;
        return itemInfo;
    }
    
    /**
     * A level set needs a hierarchy above it. The regularDimension is optional, and without one
     * the dimension fields stay unset.
     */
    private ReportSpecItem parseDMLevelInfo(Node item)
    {
        ReportSpecItem itemInfo= new ReportSpecItem();
        itemInfo.itemType= "dataItemLevelSet";
        itemInfo.att_levelName= item.getAttributes().getNamedItem("name").getNodeValue();
        itemInfo.att_LUN= item.getAttributes().getNamedItem("fullName").getNodeValue();
        // field_type is optional for levels, hierarchies and measures, and defaults to string.
        if(item.getAttributes().getNamedItem("field_type") != null)
            itemInfo.att_datetype= item.getAttributes().getNamedItem("field_type").getNodeValue();
        else
            itemInfo.att_datetype= "string";
        
        Node hierarchy= lookupUperNode(item, "hierarchy");
        if(hierarchy != null)
        {
            itemInfo.att_HUN= hierarchy.getAttributes().getNamedItem("fullName").getNodeValue();
            itemInfo.att_hierarchyName= hierarchy.getAttributes().getNamedItem("name").getNodeValue();
            Node dimension= lookupUperNode(item, "regularDimension");
            if(dimension != null)
            {
                itemInfo.att_DUN= dimension.getAttributes().getNamedItem("fullName").getNodeValue();
                itemInfo.att_dimensionName= dimension.getAttributes().getNamedItem("name").getNodeValue();
            }
        }
        else
            itemInfo= null;
        return itemInfo;
    }
    
    /**
     * A hierarchy set is dropped unless a regularDimension lies above it.
     */
    private ReportSpecItem parseDMHierarchyInfo(Node item)
    {
        ReportSpecItem itemInfo= new ReportSpecItem();
        itemInfo.itemType= "dataItemHierarchySet";
        itemInfo.att_hierarchyName= item.getAttributes().getNamedItem("name").getNodeValue();
        itemInfo.att_HUN= item.getAttributes().getNamedItem("fullName").getNodeValue();
        if(item.getAttributes().getNamedItem("field_type") != null)
            itemInfo.att_datetype= item.getAttributes().getNamedItem("field_type").getNodeValue();
        else
            itemInfo.att_datetype= "string";
        
        Node dimension= lookupUperNode(item, "regularDimension");
        if(dimension != null)
        {
            itemInfo.att_DUN= dimension.getAttributes().getNamedItem("fullName").getNodeValue();
            itemInfo.att_dimensionName= dimension.getAttributes().getNamedItem("name").getNodeValue();
        }
        else
            itemInfo= null;
        return itemInfo;
    }
    
    /**
     * A measure looks for a measureDimension, not a regularDimension, and is dropped without one.
     */
    private ReportSpecItem parseDMMeasureInfo(Node item)
    {
        ReportSpecItem itemInfo= new ReportSpecItem();
        itemInfo.itemType= "dataItemMeasure";
        itemInfo.att_measureName= item.getAttributes().getNamedItem("name").getNodeValue();
        itemInfo.att_MUN= item.getAttributes().getNamedItem("fullName").getNodeValue();
        if(item.getAttributes().getNamedItem("field_type") != null)
            itemInfo.att_datetype= item.getAttributes().getNamedItem("field_type").getNodeValue();
        else
            itemInfo.att_datetype= "string";
        
        Node dimension= lookupUperNode(item, "measureDimension");
        if(dimension != null)
        {
            itemInfo.att_DUN= dimension.getAttributes().getNamedItem("fullName").getNodeValue();
            itemInfo.att_dimensionName= dimension.getAttributes().getNamedItem("name").getNodeValue();
        }
        else
            itemInfo= null;
        return itemInfo;
    }
    
    /**
     * The filter's fullName attribute is used as the filter expression; no ancestor is needed.
     */
    private ReportSpecItem parseDetailFilterInfo(Node item)
    {
        ReportSpecItem itemInfo= new ReportSpecItem();
        itemInfo.itemType= "detailFilter";
        itemInfo.att_filterExpression= item.getAttributes().getNamedItem("fullName").getNodeValue();
        return itemInfo;
    }
    
    /**
     * A calculation becomes a plain data item with a unique name and, like a query item, needs the
     * name, fullName and field_type attributes.
     */
    private ReportSpecItem parseCalculationInfo(Node item)
    {
        ReportSpecItem itemInfo= new ReportSpecItem();
        itemInfo.itemType= "dataItem";
        String uniqueName = CognosUtil.getNonDuplicateName(item.getAttributes()
                .getNamedItem("name").getNodeValue(), existedNames);
        itemInfo.att_queryItemName= uniqueName;
        itemInfo.att_queryItemfullname= item.getAttributes().getNamedItem("fullName").getNodeValue();
        itemInfo.att_datetype= item.getAttributes().getNamedItem("field_type").getNodeValue();
        return itemInfo;
    }

    /**
     * Builds the items and returns the specification text for the given dataVersion, without
     * revising or rendering it. Both arrays must be non-null, because their lengths are read
     * directly.
     */
    public String createReportSpecification(String pckSearchPath, String[] selectedQueryItems, String[] filters, boolean autoSummary, int dataVersion)
    {
        try
        {
            TracerManager.traceInfo("PackageDataGenerator", "createReportSpecification", "Begin");
            TracerManager.traceDebug("PackageDataGenerator", "createReportSpecification", "path = " + pckSearchPath);
            TracerManager.traceDebug("PackageDataGenerator", "createReportSpecification", "Item", selectedQueryItems);
            TracerManager.traceDebug("PackageDataGenerator", "createReportSpecification", "Filters", filters);
            
            String reportSpec= "";

            // Filters are appended after the selected items and resolved by the same lookup.
            // Example: items {a, b} and filters {f} give {a, b, f}, so the filter's item comes
            // last in reportSpecItems.
            String[] totalSeletedQueryItems= new String[selectedQueryItems.length + filters.length];
            int index= 0;
            for(String item : selectedQueryItems)
                totalSeletedQueryItems[index++]= item;

            for(String item : filters)
                totalSeletedQueryItems[index++]= item;
            
            constructReportSpecItems(pckSearchPath, totalSeletedQueryItems);

            reportSpec= (new ReportGenerator()).createReportSpecification(pckSearchPath, reportSpecItems, true, autoSummary, dataVersion);
            TracerManager.traceDebug("PackageDataGenerator", "createReportSpecification", "Report spec = " + reportSpec);
            
            return reportSpec;
        }
        finally
        {
            // Runs on both normal return and exception, so every Begin trace has a matching End.
            TracerManager.traceInfo("PackageDataGenerator", "createReportSpecification", "End");
        }
    }
}
