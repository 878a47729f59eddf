package com.torlelin.android.peggyai.Java.Class.Structure;

/**
 * What the elements call on the screen that runs a workflow.
 */
public interface WorkflowEngine {

    /**
     * The state of the current run, which all elements of the workflow share.
     */
    WorkflowEngineSession getWorkflowSession();

    void setActTime(String act_time);

    void proceedToNextStep(Branch branch);

    void startAction(boolean isMain);

    void finishWorkFlow();
}
