/*
 * Value object pairing a flow name with a deployment group name and a deployment type of ANY or
 * ALL. The setters fill it one field at a time, and equals, hashCode and toString all read the
 * same three fields.
 */
package com.alrivo.rest.apiv2.appmgmt.models;

import java.util.Objects;

public class FlowDeploymentPlan {

  public enum DeploymentTypeEnum {
    ANY, ALL
  }

  private String flowName;

  private String deploymentGroupName;

  private DeploymentTypeEnum deploymentType;

  public FlowDeploymentPlan() {
  }

  public String getFlowName() {
    return flowName;
  }

  public void setFlowName(String flowName) {
    this.flowName = flowName;
  }

  public String getDeploymentGroupName() {
    return deploymentGroupName;
  }

  public void setDeploymentGroupName(String dgName) {
    this.deploymentGroupName = dgName;
  }

  public DeploymentTypeEnum getDeploymentType() {
    return deploymentType;
  }

  public void setDeploymentType(DeploymentTypeEnum deploymentType) {
    this.deploymentType = deploymentType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing classes rather than using instanceof means a subclass instance never equals a
    // plain plan.
    if (o == null || getClass() != o.getClass()) return false;
    FlowDeploymentPlan that = (FlowDeploymentPlan) o;
    // Objects.equals lets either name be null, so two plans with all fields null are equal.
    return Objects.equals(flowName, that.flowName) &&
           Objects.equals(deploymentGroupName, that.deploymentGroupName) &&
           deploymentType == that.deploymentType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(flowName, deploymentGroupName, deploymentType);
  }

  @Override
  public String toString() {
    return "class FlowDeploymentPlan { Flow: " + flowName + ", DG: " + deploymentGroupName
        + ", Deployment Strategy: " + deploymentType + " }";
  }
}
