package com.dormelio.framework.feature;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Action feature used for loading content from files
 */
public class LoadFeature extends ActionFeature
{
	public static final String FILE_TYPES = "Load.fileTypes";
	public static final String FILES_PARAM = "files";
	
	public LoadFeature()
	{
		super();
		// Registers List as the metadata type for FILE_TYPES, so the getter below can read it back
		// as a List.
		initMetaDatumType(FILE_TYPES, List.class);
	}
    
    /**
     * Sets a list of file types(filters) allowed to load
     * 
     * @param fileTypes List of a file types
     */
    public void setFileTypes(List<String> fileTypes)
    {
        setMetaDatum(FILE_TYPES, fileTypes);
    }
    
    /**
     * Returns a list of file types(filters) allowed to load
     * 
     * @return List of a file types
     */
    public List<String> getFileTypes()
    {
        return getMetaDatumAs(List.class, FILE_TYPES);
    }
	
    /**
     * Load content from the given files
     * 
     * @param files a list of files to load content from
     */
	public void loadContent(List<File> files)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		// Action listeners find the files under the FILES_PARAM key; this map holds no other
		// entries.
		params.put(FILES_PARAM, files);
		
		fireActionFeatureListeners(params, null);
	}
}
