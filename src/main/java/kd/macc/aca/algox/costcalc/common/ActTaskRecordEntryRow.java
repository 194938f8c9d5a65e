/*
 * Maps one sub-task row of the task record entry table to the ORM, with one getter/setter pair per
 * column. Every setter marks its property dirty, including the setters for the key and the header
 * link. A row filled with only the setters a caller needs therefore tells the ORM exactly which
 * columns were touched. The columns hold a sub task's name, next entity, status, start time,
 * elapsed time, detail and parameters.
 */
package kd.macc.aca.algox.costcalc.common;

import java.util.BitSet;
import java.util.Date;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * ORM entity for the entry table of sca_taskrecord (one row per sub task), keyed by fentryid and
 * joined to the header by fid. Same pattern as ActTaskRecordHeader: property names are the getter
 * names without "get" (e.g. "SubStatus"), and every setter marks its property dirty.
 */
@DataEntityTypeAttribute(
   tableName = "t_sca_taskrecordentry",
   dbRouteKey = "cal"
)
public class ActTaskRecordEntryRow {
   /**
    * Primitive long, so an unset key reads as 0 rather than null, unlike the boxed key of
    * ActCalcReportEntryRow.
    */
   private long entryId;
   private long id;
   private int seq;
   /**
    * Boxed, so it can be null, whereas id, seq and subTime fall back to 0.
    */
   private Long detailConfig;
   private String subName;
   private String subNextEntity;
   private String subStatus;
   private Date subStartIime;
   private long subTime;
   private String detail;
   private String subParam;
   // empty text reads as "" (not null), as on the platform; the engine appends to it
   private String subParam_Tag = "";

   private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(ActTaskRecordEntryRow.class);
   private BoolDataEntityState dataEntityState;

   public static IDataEntityType getDataEntityType() {
      return dataEntityType;
   }

   /**
    * Same lazy, synchronized creation as the other ORM rows: one dirty bit per mapped property,
    * made on first use.
    */
   public final synchronized DataEntityState getDataEntityState() {
      if (this.dataEntityState == null) {
         BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
         this.dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
      }
      return this.dataEntityState;
   }

   /**
    * The name must equal the ORM property name, which is the getter name without "get" with its
    * spelling kept, e.g. "SubStartIime" and "SubParam_Tag".
    */
   public void setDirtyFlag(String propName) {
      ISimpleProperty prop = (ISimpleProperty) getDataEntityType().getProperties().get(propName);
      this.getDataEntityState().setDirty(prop, true);
   }

   public void setDirtyFlagFalse(String propName) {
      ISimpleProperty prop = (ISimpleProperty) getDataEntityType().getProperties().get(propName);
      this.getDataEntityState().setDirty(prop, false);
   }

   @SimplePropertyAttribute(isPrimaryKey = true, alias = "fentryid", dbType = -5)
   public long getEntryId() {
      return this.entryId;
   }

   public void setEntryId(long entryId) {
      this.entryId = entryId;
      this.setDirtyFlag("EntryId");
   }

   @SimplePropertyAttribute(alias = "fid", dbType = -5)
   public long getId() {
      return this.id;
   }

   public void setId(long id) {
      this.id = id;
      this.setDirtyFlag("Id");
   }

   @SimplePropertyAttribute(alias = "fseq", dbType = 4)
   public int getSeq() {
      return this.seq;
   }

   public void setSeq(int seq) {
      this.seq = seq;
      this.setDirtyFlag("Seq");
   }

   @SimplePropertyAttribute(alias = "fdetailconfig", dbType = -5)
   public Long getDetailConfig() {
      return this.detailConfig;
   }

   public void setDetailConfig(Long detailConfig) {
      this.detailConfig = detailConfig;
      this.setDirtyFlag("DetailConfig");
   }

   @SimplePropertyAttribute(alias = "fsubname", dbType = -9)
   public String getSubName() {
      return this.subName;
   }

   public void setSubName(String subName) {
      this.subName = subName;
      this.setDirtyFlag("SubName");
   }

   @SimplePropertyAttribute(alias = "fsubnextentity", dbType = 12)
   public String getSubNextEntity() {
      return this.subNextEntity;
   }

   public void setSubNextEntity(String subNextEntity) {
      this.subNextEntity = subNextEntity;
      this.setDirtyFlag("SubNextEntity");
   }

   /**
    * dbType 1 is CHAR, used for the status code; names and details use NVARCHAR (-9), and
    * subnextentity uses VARCHAR (12).
    */
   @SimplePropertyAttribute(alias = "fsubstatus", dbType = 1)
   public String getSubStatus() {
      return this.subStatus;
   }

   public void setSubStatus(String subStatus) {
      this.subStatus = subStatus;
      this.setDirtyFlag("SubStatus");
   }

   /**
    * dbType 91 is java.sql.Types.DATE.
    */
   @SimplePropertyAttribute(alias = "fsubstarttime", dbType = 91)
   public Date getSubStartIime() {
      return this.subStartIime;
   }

   public void setSubStartIime(Date subStartIime) {
      this.subStartIime = subStartIime;
      this.setDirtyFlag("SubStartIime");
   }

   @SimplePropertyAttribute(alias = "fsubtime", dbType = -5)
   public long getSubTime() {
      return this.subTime;
   }

   public void setSubTime(long subTime) {
      this.subTime = subTime;
      this.setDirtyFlag("SubTime");
   }

   @SimplePropertyAttribute(alias = "fdetail", dbType = -9)
   public String getDetail() {
      return this.detail;
   }

   public void setDetail(String detail) {
      this.detail = detail;
      this.setDirtyFlag("Detail");
   }

   @SimplePropertyAttribute(alias = "fsubparam", dbType = -9)
   public String getSubParam() {
      return this.subParam;
   }

   public void setSubParam(String subParam) {
      this.subParam = subParam;
      this.setDirtyFlag("SubParam");
   }

   /**
    * dbType 2005 is java.sql.Types.CLOB: the large-text subparam_tag column, the same field
    * DebugInfoMsgHandler appends to, up to 2,000,000 characters.
    */
   @SimplePropertyAttribute(alias = "fsubparam_tag", dbType = 2005)
   public String getSubParam_Tag() {
      return this.subParam_Tag;
   }

   /**
    * Passing null stores null and replaces the "" default, so code that appends must treat null as
    * empty, as DebugInfoMsgHandler does.
    */
   public void setSubParam_Tag(String subParam_Tag) {
      this.subParam_Tag = subParam_Tag;
      this.setDirtyFlag("SubParam_Tag");
   }
}
