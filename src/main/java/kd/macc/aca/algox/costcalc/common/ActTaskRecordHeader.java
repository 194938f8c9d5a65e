/*
 * Maps one task record to table t_sca_taskrecord on route key "cal" through ORM annotations placed
 * on the getters, where each alias names a column and each dbType gives its SQL type. Every setter
 * stores its value and then marks that property dirty in a BoolDataEntityState. That state is
 * created lazily with one bit per property, which lets the ORM tell which columns changed. The
 * entity type is resolved once per class from these annotations. Child rows live in entryRows,
 * which is not an annotated property here and is filled by callers through the live map.
 */
package kd.macc.aca.algox.costcalc.common;

import java.util.BitSet;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

@DataEntityTypeAttribute(
   tableName = "t_sca_taskrecord",
   dbRouteKey = "cal"
)
public class ActTaskRecordHeader {
   private long id;
   private String taskName;
   private long taskConfig;
   private String status;
   private long executor;
   private Date startTime;
   private long time;
   private int progress;
   private String nextPage;
   private String nextPagePara;
   private String nextPagePara_Tag;
   /**
    * Resolved once when the class loads; its property list sets both the size of the dirty bitset
    * and the names that setDirtyFlag looks up.
    */
   private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(ActTaskRecordHeader.class);
   /**
    * Stays null until the first getDataEntityState call, so objects that are never touched by a
    * setter carry no state.
    */
   private BoolDataEntityState dataEntityState;
   /**
    * LinkedHashMap keeps child rows in insertion order.
    */
   private Map<Long, ActTaskRecordEntryRow> entryRows = new LinkedHashMap<>();

   public static IDataEntityType getDataEntityType() {
      return dataEntityType;
   }

   /**
    * Synchronized so that two threads making the first call cannot each build a state and lose
    * dirty bits set on the discarded one. The new bitset starts with every property clean.
    */
   public final synchronized DataEntityState getDataEntityState() {
      if (this.dataEntityState == null) {
         BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
         this.dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
      }

      return this.dataEntityState;
   }

   /**
    * propName must be the registered property name, which here is the getter name without "get"
    * (for example "TaskName" for getTaskName). The lookup result is cast to ISimpleProperty before
    * being marked.
    */
   public void setDirtyFlag(String propName) {
      ISimpleProperty prop = (ISimpleProperty)getDataEntityType().getProperties().get(propName);
      this.getDataEntityState().setDirty(prop, true);
   }

   /**
    * Clears the flag, so the ORM no longer sees that property as changed even after its setter
    * ran.
    */
   public void setDirtyFlagFalse(String propName) {
      ISimpleProperty prop = (ISimpleProperty)getDataEntityType().getProperties().get(propName);
      this.getDataEntityState().setDirty(prop, false);
   }

   /**
    * The dbType numbers in these annotations are java.sql.Types codes: -5 BIGINT, -9 NVARCHAR, 1
    * CHAR, 91 DATE, 4 INTEGER, 12 VARCHAR and 2005 CLOB.
    */
   @SimplePropertyAttribute(
      isPrimaryKey = true,
      alias = "fid",
      dbType = -5
   )
   public long getId() {
      return this.id;
   }

   /**
    * Marks "Id" dirty on every call, even when the new id equals the old one.
    */
   public void setId(long id) {
      this.id = id;
      this.setDirtyFlag("Id");
   }

   @SimplePropertyAttribute(
      alias = "ftaskname",
      dbType = -9
   )
   public String getTaskName() {
      return this.taskName;
   }

   public void setTaskName(String taskName) {
      this.taskName = taskName;
      this.setDirtyFlag("TaskName");
   }

   @SimplePropertyAttribute(
      alias = "ftaskconfigid",
      dbType = -5
   )
   public long getTaskConfig() {
      return this.taskConfig;
   }

   public void setTaskConfig(long taskConfig) {
      this.taskConfig = taskConfig;
      this.setDirtyFlag("TaskConfig");
   }

   @SimplePropertyAttribute(
      alias = "fstatus",
      dbType = 1
   )
   public String getStatus() {
      return this.status;
   }

   public void setStatus(String status) {
      this.status = status;
      this.setDirtyFlag("Status");
   }

   @SimplePropertyAttribute(
      alias = "fexecutorid",
      dbType = -5
   )
   public long getExecutor() {
      return this.executor;
   }

   public void setExecutor(long executor) {
      this.executor = executor;
      this.setDirtyFlag("Executor");
   }

   @SimplePropertyAttribute(
      alias = "fstarttime",
      dbType = 91
   )
   public Date getStartTime() {
      return this.startTime;
   }

   public void setStartTime(Date startTime) {
      this.startTime = startTime;
      this.setDirtyFlag("StartTime");
   }

   @SimplePropertyAttribute(
      alias = "ftime",
      dbType = -5
   )
   public long getTime() {
      return this.time;
   }

   public void setTime(long time) {
      this.time = time;
      this.setDirtyFlag("Time");
   }

   @SimplePropertyAttribute(
      alias = "fprogress",
      dbType = 4
   )
   public int getProgress() {
      return this.progress;
   }

   public void setProgress(int progress) {
      this.progress = progress;
      this.setDirtyFlag("Progress");
   }

   @SimplePropertyAttribute(
      alias = "fnextpage",
      dbType = 12
   )
   public String getNextPage() {
      return this.nextPage;
   }

   public void setNextPage(String nextPage) {
      this.nextPage = nextPage;
      this.setDirtyFlag("NextPage");
   }

   @SimplePropertyAttribute(
      alias = "fnextpagepara",
      dbType = 12
   )
   public String getNextPagePara() {
      return this.nextPagePara;
   }

   public void setNextPagePara(String nextPagePara) {
      this.nextPagePara = nextPagePara;
      this.setDirtyFlag("NextPagePara");
   }

   /**
    * Declared as CLOB (2005), unlike nextPagePara, which is VARCHAR (12).
    */
   @SimplePropertyAttribute(
      alias = "fnextpagepara_tag",
      dbType = 2005
   )
   public String getNextPagePara_Tag() {
      return this.nextPagePara_Tag;
   }

   public void setNextPagePara_Tag(String nextPagePara_Tag) {
      this.nextPagePara_Tag = nextPagePara_Tag;
      this.setDirtyFlag("NextPagePara_Tag");
   }

   /**
    * Returns the live map rather than a copy, so rows that callers add or remove are seen by
    * anything else holding this header.
    */
   public Map<Long, ActTaskRecordEntryRow> getEntryRows() {
      return this.entryRows;
   }
}
