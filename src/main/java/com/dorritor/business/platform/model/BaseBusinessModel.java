/*
 * Holds entId, creator, modifier, and creation and update dates as private fields without
 * accessors.
 */
package com.dorritor.business.platform.model;

import java.util.Date;

/**
 * 基础的业务Model
 */
public class BaseBusinessModel {
  private Long entId;

  private String creator;

  private String modifier;

  private Date createDate;

  private Date updateDate;

}
