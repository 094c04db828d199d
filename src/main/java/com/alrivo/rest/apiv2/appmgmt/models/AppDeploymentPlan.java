/*
 * Holds an application's deployment plan: a deployment group name, a strategy taken from
 * FlowDeploymentPlan's enum, and a list of per-flow plans. It has value equality over all three
 * fields and a multi-line text form.
 */
package com.alrivo.rest.apiv2.appmgmt.models;

import com.alrivo.rest.apiv2.appmgmt.models.FlowDeploymentPlan.DeploymentTypeEnum;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class AppDeploymentPlan {

  private String deploymentGroupName;

  private DeploymentTypeEnum deploymentType;

  private List<FlowDeploymentPlan> flows;

  public AppDeploymentPlan() {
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

  /**
   * Returns an immutable empty list in place of null when no flows were set, so callers can
   * iterate without a null check; otherwise the stored list itself is returned, not a copy.
   */
  public List<FlowDeploymentPlan> getFlows() {
    if (flows == null) {
      return Collections.emptyList();
    }
    return flows;
  }

  public void setFlows(List<FlowDeploymentPlan> flows) {
    this.flows = flows;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    AppDeploymentPlan that = (AppDeploymentPlan) o;
    // Compares the raw flows field, so a plan with null flows is not equal to one holding an empty
    // list, even though getFlows() returns an empty list for both.
    return Objects.equals(deploymentGroupName, that.deploymentGroupName) &&
           deploymentType == that.deploymentType &&
           Objects.equals(flows, that.flows);
  }

  @Override
  public int hashCode() {
    return Objects.hash(deploymentGroupName, deploymentType, flows);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AppDeploymentPlan {\n");
    sb.append("\tApp DG: ").append(deploymentGroupName).append("\n");
    sb.append("\tApp Deployment Strategy: ").append(deploymentType).append("\n");
    // Goes through getFlows() so an unset list prints as [] rather than null.
    sb.append("\tFlows:\n\t").append(getFlows()).append("\n");
    sb.append("}");
    return sb.toString();
  }
}
