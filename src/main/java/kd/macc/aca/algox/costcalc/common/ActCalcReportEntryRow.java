/*
 * Maps one row of t_aca_calcreportentry through the platform ORM. The class annotation names the
 * table and database route, and each getter annotation binds a property to a column alias and a
 * java.sql.Types code. Each setter records its property as dirty in a BoolDataEntityState, which
 * lets the ORM know which columns changed. Rows are usually created through
 * ActCalcReportHeader.addNewEntryRow, which fills fid and fseq.
 */
package kd.macc.aca.algox.costcalc.common;

import java.util.BitSet;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * ORM entity for the entry table of aca_calcreport (one row per report item), keyed by fentryid and
 * joined to the header by fid. Same pattern as ActTaskRecordHeader.
 */
@DataEntityTypeAttribute(
   tableName = "t_aca_calcreportentry",
   dbRouteKey = "cal"
)
public class ActCalcReportEntryRow {
   /**
    * Boxed, so a new row has no key (null) until one is assigned; addNewEntryRow does not set it.
    */
   private Long entryId;
   private long id;
   private int seq;
   private String item;
   private String result;
   private String cnsmtime;
   private String checkdesc;

   /**
    * Built once per class from the annotations below and shared by every instance.
    */
   private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(ActCalcReportEntryRow.class);
   private BoolDataEntityState dataEntityState;

   public static IDataEntityType getDataEntityType() {
      return dataEntityType;
   }

   /**
    * Created lazily on first use, with one dirty bit per mapped property. It is synchronized so
    * two threads cannot create two states for the same row.
    */
   public final synchronized DataEntityState getDataEntityState() {
      if (this.dataEntityState == null) {
         BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
         this.dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
      }
      return this.dataEntityState;
   }

   public void setDirtyFlag(String propName) {
      // The property is looked up by its ORM name, which is the getter name without "get", e.g.
      // "Checkdesc" for getCheckdesc.
      ISimpleProperty prop = (ISimpleProperty) getDataEntityType().getProperties().get(propName);
      this.getDataEntityState().setDirty(prop, true);
   }

   public void setDirtyFlagFalse(String propName) {
      ISimpleProperty prop = (ISimpleProperty) getDataEntityType().getProperties().get(propName);
      this.getDataEntityState().setDirty(prop, false);
   }

   /**
    * dbType -5 is java.sql.Types.BIGINT; below, 4 is INTEGER, -9 is NVARCHAR and 12 is VARCHAR.
    */
   @SimplePropertyAttribute(isPrimaryKey = true, alias = "fentryid", dbType = -5)
   public Long getEntryId() {
      return this.entryId;
   }

   public void setEntryId(Long entryId) {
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

   @SimplePropertyAttribute(alias = "fitem", dbType = -9)
   public String getItem() {
      return this.item;
   }

   public void setItem(String item) {
      this.item = item;
      this.setDirtyFlag("Item");
   }

   @SimplePropertyAttribute(alias = "fresult", dbType = 12)
   public String getResult() {
      return this.result;
   }

   public void setResult(String result) {
      this.result = result;
      this.setDirtyFlag("Result");
   }

   @SimplePropertyAttribute(alias = "fcnsmtime", dbType = 12)
   public String getCnsmtime() {
      return this.cnsmtime;
   }

   public void setCnsmtime(String cnsmtime) {
      this.cnsmtime = cnsmtime;
      this.setDirtyFlag("Cnsmtime");
   }

   @SimplePropertyAttribute(alias = "fcheckdesc", dbType = -9)
   public String getCheckdesc() {
      return this.checkdesc;
   }

   public void setCheckdesc(String checkdesc) {
      this.checkdesc = checkdesc;
      this.setDirtyFlag("Checkdesc");
   }
}
