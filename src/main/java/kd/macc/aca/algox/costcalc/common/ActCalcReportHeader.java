/*
 * Maps the report header row through the platform ORM and also holds, outside the mapping, the
 * entry rows that belong to it. Setters mark their property dirty in a lazily created
 * BoolDataEntityState, one bit per mapped property, so the ORM can tell which columns to write.
 * Entry rows are added through addNewEntryRow and saved as their own entity type.
 */
package kd.macc.aca.algox.costcalc.common;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * ORM entity for the header table of aca_calcreport (the calculation report). Only the columns the
 * task recorder mirrors are mapped: progress, use time and type (status). Same pattern as
 * ActTaskRecordHeader.
 */
@DataEntityTypeAttribute(
   tableName = "t_aca_calcreport",
   dbRouteKey = "cal"
)
public class ActCalcReportHeader {
   private long id;
   private int progress;
   private long usetime;
   private String type;

   private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(ActCalcReportHeader.class);
   private BoolDataEntityState dataEntityState;
   /**
    * Starts empty and is never replaced, so getEntryRows always returns this same list.
    */
   private List<ActCalcReportEntryRow> entryRows = new ArrayList<>();

   public static IDataEntityType getDataEntityType() {
      return dataEntityType;
   }

   /**
    * Lazily built and synchronized, as in the entry rows, so each header has exactly one state.
    */
   public final synchronized DataEntityState getDataEntityState() {
      if (this.dataEntityState == null) {
         BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
         this.dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
      }
      return this.dataEntityState;
   }

   public void setDirtyFlag(String propName) {
      ISimpleProperty prop = (ISimpleProperty) getDataEntityType().getProperties().get(propName);
      this.getDataEntityState().setDirty(prop, true);
   }

   public void setDirtyFlagFalse(String propName) {
      ISimpleProperty prop = (ISimpleProperty) getDataEntityType().getProperties().get(propName);
      this.getDataEntityState().setDirty(prop, false);
   }

   @SimplePropertyAttribute(isPrimaryKey = true, alias = "fid", dbType = -5)
   public long getId() {
      return this.id;
   }

   public void setId(long id) {
      this.id = id;
      this.setDirtyFlag("Id");
   }

   @SimplePropertyAttribute(alias = "fprogress", dbType = 4)
   public int getProgress() {
      return this.progress;
   }

   public void setProgress(int progress) {
      this.progress = progress;
      this.setDirtyFlag("Progress");
   }

   @SimplePropertyAttribute(alias = "fusetime", dbType = -5)
   public long getUsetime() {
      return this.usetime;
   }

   public void setUsetime(long usetime) {
      this.usetime = usetime;
      this.setDirtyFlag("Usetime");
   }

   /**
    * dbType 1 is java.sql.Types.CHAR; fprogress is INTEGER (4), and fid and fusetime are BIGINT
    * (-5).
    */
   @SimplePropertyAttribute(alias = "ftype", dbType = 1)
   public String getType() {
      return this.type;
   }

   public void setType(String type) {
      this.type = type;
      this.setDirtyFlag("Type");
   }

   /**
    * The live entry list (not mapped as a column); rows are saved separately through
    * ActCalcReportEntryRow.getDataEntityType().
    */
   public List<ActCalcReportEntryRow> getEntryRows() {
      return this.entryRows;
   }

   /**
    * Appends a new row linked to this header, with seq = its 1-based position.
    */
   public ActCalcReportEntryRow addNewEntryRow() {
      ActCalcReportEntryRow row = new ActCalcReportEntryRow();
      row.setId(this.id);
      this.entryRows.add(row);
      row.setSeq(this.entryRows.size());
      return row;
   }
}
