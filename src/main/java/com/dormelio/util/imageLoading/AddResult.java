package com.dormelio.util.imageLoading;

/**
 * Result of adding image files: tells whether a file was added and whether
 * the addition of further images should stop.
 */
public class AddResult
{
    /**
     * The two flags are independent: a result may report an added file and still ask the caller to
     * stop adding more.
     */
    private boolean fileAdded;
    private boolean stopAdding;

    /**
     * Constructor for AddResult.
     * 
     * @param fileAdded controls the return value of isAdded()
     * @param stopAdding if true indicates that Image addition should stop
     */
    public AddResult(boolean fileAdded, boolean stopAdding)
    {
        this.fileAdded = fileAdded;
        this.stopAdding = stopAdding;
    }
    
    public boolean isAdded()
    {
        return fileAdded;
    }
    
    public boolean isStop()
    {
        return stopAdding;
    }
}
