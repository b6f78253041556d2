/*
 * Holds one alarm's state: its source host, application, instance, severity and code, a bounded
 * list of repetitions, an optional acknowledgment, an optional clear record and comments. It also
 * keeps a first-in-first-out queue of OperationInfo events for each change. A message becomes
 * usable through init, which starts it from a fresh alarm, or restore, which rebuilds it from
 * stored parts. Both call reset first, so an instance can be reused. Most mutators refuse to act
 * until the initialized flag is set. Each accepted change appends an event that callers drain one
 * at a time through getOperation.
 */
package com.caltarex.proxysup.alarmservice;

import com.caltarex.mgmt.api.AlarmMessage;
import com.caltarex.mgmt.api.MessageAPI;
import com.caltarex.mgmt.api.OperationInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class DefaultAlarmMessage
  extends AlarmMessage
{
  /**
   * Pending change events, oldest first. Code 1 carries a repetition index, 2 marks an
   * acknowledgment, 3 a clear, and 4 carries a comment index.
   */
  private Vector operations = new Vector();
  private String host = null;
  private String instanceName = null;
  private String applicationName = null;
  private int severity = 0;
  private int alarmCode = 0;
  private Vector repetitionInfo = null;
  private DefaultOperation acknowledgment = null;
  private DefaultOperation cleared = null;
  private Vector commentInfo = null;
  private StringBuffer buf = null;
  private ByteArrayOutputStream baos = null;
  private DataOutputStream dos = null;
  private ByteArrayInputStream bais = null;
  private DataInputStream dis = null;
  private boolean initialized = false;
  /**
   * Trim threshold for repetitionInfo. A trim happens when the list already holds more than this
   * many entries, so the list holds at most 11 entries after an add.
   */
  private static int MAX_REPETITIONS = 10;
  /**
   * Counts every repetition ever added or restored, including ones trimmed from the list, so it
   * can exceed repetitionInfo.size().
   */
  private int repetitionCount = 0;

  public boolean init( MessageAPI alarm )
  {
    reset();
    // The flag and the fresh vector must be in place before addRepetition, which returns false
    // without them. The first repetition then queues a code 1 event at index 0.
    initialized = true;
    this.host = alarm.getHost();
    this.applicationName = alarm.getName();
    this.instanceName = alarm.getInstance();
    this.severity = alarm.getLevel();
    this.alarmCode = alarm.getAlarmCode();
    Date date = alarm.getTimeStamp();
    repetitionInfo = new Vector();
    // Falls back to the current time when the source alarm carries no timestamp.
    addRepetition( date != null ? date.getTime() : System.currentTimeMillis(), alarm.getMessage() );
    acknowledgment = null;
    cleared = null;
    return true;
  }

  public boolean init( long timeStamp, String host, String applicationName, String instanceName, int alarmCode,
      int level, String msg )
  {
    reset();
    initialized = true;
    this.host = host;
    this.applicationName = applicationName;
    this.instanceName = instanceName;
    this.severity = level;
    this.alarmCode = alarmCode;
    repetitionInfo = new Vector();
    addRepetition( timeStamp, msg );
    acknowledgment = null;
    cleared = null;
    return true;
  }

  public boolean restore( String host, String applicationName, String instanceName, int alarmCode, int level, Vector repetitions, Object acknowledgment, Object clearedAlarm, Vector comments )
  {
    // The count comes from the vector size, so a restored message starts with its count equal to
    // its list length.
    return restore( host, applicationName, instanceName, alarmCode, level, repetitions != null
      ? repetitions.size()
      : -1, repetitions, acknowledgment, clearedAlarm, comments );
  }

  public boolean restore( String host, String applicationName, String instanceName, int alarmCode, int level, int repetitionCount, Vector repetitions, Object acknowledgment,
      Object clearedAlarm, Vector comments )
  {
    // Reset runs before any check, so a rejected restore leaves the object cleared and
    // uninitialized.
    reset();
    if ( host == null )
    {
      return false;
    }
    this.host = host;
    this.applicationName = applicationName;
    this.instanceName = instanceName;
    if ( level < 0 || alarmCode < 0 )
    {
      return false;
    }
    this.severity = level;
    this.alarmCode = alarmCode;
    if ( repetitions == null )
    {
      return false;
    }
    repetitionInfo = repetitions;
    // Taken as given rather than recomputed, so a stored count that exceeded the trimmed list
    // length survives a restore.
    this.repetitionCount = repetitionCount;
    commentInfo = comments;
    // Both records must be DefaultOperation or null, or the cast throws ClassCastException. A
    // restore queues no events.
    this.acknowledgment = (DefaultOperation) acknowledgment;
    cleared = (DefaultOperation) clearedAlarm;
    initialized = true;
    return true;
  }

  public void finalize()
  {
    // Stream close failures are swallowed because nothing useful can be done with them at this
    // point.
    reset();
    try
    {
      if ( baos != null ) baos.close();
      if ( dos != null ) dos.close();
      if ( bais != null ) bais.close();
      if ( dis != null ) dis.close();
    }
    catch ( Exception e )
    {
    }
  }

  public void reset()
  {
    initialized = false;
    host = null;
    instanceName = null;
    applicationName = null;
    severity = 0;
    alarmCode = 0;
    repetitionCount = 0;
    repetitionInfo = null;
    acknowledgment = null;
    cleared = null;
    commentInfo = null;
    if ( baos != null )
    {
      // The byte streams are rewound rather than dropped, so their buffers can be reused by later
      // calls.
      baos.reset();
    }
    if ( bais != null )
    {
      bais.reset();
    }
    // Pending events from the previous alarm are discarded so they cannot be reported against the
    // next one.
    operations.clear();
  }

  public boolean isValid()
  {
    return host != null && severity >= 0 && alarmCode > 0 && repetitionInfo != null;
  }

  public int state()
  {
    // 1 = invalid, otherwise 2 is added when acknowledged and 4 when cleared
    if ( !isValid() )
    {
      return 1;
    }
    // For example, a valid alarm that is neither acknowledged nor cleared yields 0, and one that
    // is both yields 6.
    int state = 0;
    if ( acknowledgment != null )
    {
      state += 2;
    }
    if ( cleared != null )
    {
      state += 4;
    }
    return state;
  }

  public boolean operationInfoSupported()
  {
    return true;
  }

  public OperationInfo getOperation()
  {
    if ( operations.size() > 0 )
    {
      try
      {
        // Removing index 0 hands events out in the order they were queued.
        return (OperationInfo) operations.remove( 0 );
      }
      catch ( Exception e )
      {
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }

  public String getHost()
  {
    return host;
  }

  public String getInstanceName()
  {
    return instanceName;
  }

  public String getApplicationName()
  {
    return applicationName;
  }

  public int getSeverity()
  {
    return severity;
  }

  public int getAlarmCode()
  {
    return alarmCode;
  }

  public Vector getRepetitions()
  {
    return repetitionInfo;
  }

  public void setRepetitions( Vector repet )
  {
    repetitionInfo = repet;
  }

  public Object getRepetition( int index )
  {
    if ( repetitionInfo == null )
    {
      return null;
    }
    try
    {
      // An out-of-range index is caught below and turned into null, as is a missing list.
      return repetitionInfo.get( index );
    }
    catch ( Exception e )
    {
      return null;
    }
  }

  public boolean addRepetition( long date, String msg )
  {
    if ( repetitionInfo == null || !initialized )
    {
      return false;
    }
    // keep the first repetition and drop the oldest one after it
    if ( repetitionInfo.size() > MAX_REPETITIONS )
    {
      repetitionInfo.remove( 1 );
      // queued repetitions after it move down one place, and the dropped one's is dropped too
      for ( int i = operations.size() - 1; i >= 0; i-- )
      {
        OperationInfo op = (OperationInfo) operations.get( i );
        if ( op.getCode() == 1 && op.getIndex() == 1 ) operations.remove( i );
        else if ( op.getCode() == 1 && op.getIndex() > 1 ) operations.set( i, new OperationInfo( 1, op.getIndex() - 1 ) );
      }
    }
    repetitionInfo.add( new DefaultRepetition( date, msg ) );
    repetitionCount++;
    // The queued index is the new entry's position after any trim.
    operations.add( new OperationInfo( 1, repetitionInfo.size() - 1 ) );
    return true;
  }

  public boolean addRepetition( AlarmMessage alarm )
  {
    boolean changed = false;
    Vector rep = alarm.getRepetitions();
    if ( rep != null )
    {
      Iterator it = rep.iterator();
      while ( it.hasNext() )
      {
        // Each entry must be a DefaultRepetition. Every entry goes through the single-entry add,
        // so trimming and event queuing apply to it.
        DefaultRepetition repet = (DefaultRepetition) it.next();
        addRepetition( repet.getTimeStamp(), repet.getMessage() );
      }
      // Returns true whenever the other alarm has a repetition vector, even an empty one or when
      // individual adds were refused.
      changed = true;
    }
    return changed;
  }

  public int getRepetitionCount()
  {
    return repetitionCount;
  }

  public Object getAcknowledgment()
  {
    return acknowledgment;
  }

  public boolean acknowledge( String who, String text )
  {
    // An alarm can be acknowledged only once. Later calls return false and leave the first record
    // unchanged.
    if ( acknowledgment != null || who == null || !initialized )
    {
      return false;
    }
    OperationInfo info = new OperationInfo( 2 );
    operations.add( info );
    // The record reuses the event's timestamp, so the queued event and the stored acknowledgment
    // agree in time.
    acknowledgment = new DefaultOperation( info.getTimeStamp(), who, text );
    return true;
  }

  public Object getClearInfo()
  {
    return cleared;
  }

  public boolean clear( String who, String text )
  {
    if ( cleared != null || who == null || !initialized )
    {
      return false;
    }
    OperationInfo info = new OperationInfo( 3 );
    operations.add( info );
    // Like acknowledge, this succeeds at most once per initialized message.
    cleared = new DefaultOperation( info.getTimeStamp(), who, text );
    return true;
  }

  public Vector getComments()
  {
    return commentInfo;
  }

  public Object getComment( int index )
  {
    if ( commentInfo == null )
    {
      return null;
    }
    try
    {
      return commentInfo.get( index );
    }
    catch ( Exception e )
    {
      return null;
    }
  }

  public boolean addComment( long timeStamp, String who, String comment )
  {
    if ( who == null ||
      comment == null ||
      !initialized )
    {
      return false;
    }
    if ( commentInfo == null )
    {
      // The comment list is created on first use, so getComments returns null until a comment is
      // added.
      commentInfo = new Vector();
    }
    commentInfo.add( new DefaultOperation( timeStamp, who, comment ) );
    // The queued code 4 event carries the comment's position in commentInfo.
    operations.add( new OperationInfo( 4, commentInfo.size() - 1 ) );
    return true;
  }

  public String toString()
  {
    if ( !initialized )
    {
      return null;
    }
    if ( buf == null )
    {
      // The buffer is kept between calls and emptied rather than reallocated.
      buf = new StringBuffer();
    }
    else
    {
      buf.setLength( 0 );
    }
    buf.append( host ).append( "," ).append( applicationName ).append( "," ).append( instanceName ).append( "," );
    buf.append( severity ).append( "," ).append( alarmCode );
    // Output follows the form host,app,instance,severity,code,count,{rep:rep},ack,clear. For
    // example, two repetitions with no ack or clear end in "{r1:r2},,".
    buf.append( "," ).append( repetitionCount ).append( "," ).append( "{" );
    Iterator it = repetitionInfo.iterator();
    DefaultRepetition repet;
    while ( it.hasNext() )
    {
      repet = (DefaultRepetition) it.next();
      // A null entry is skipped, but its ":" separator is still written.
      if ( repet != null ) buf.append( repet.toString() );
      if ( it.hasNext() ) buf.append( ":" );
    }
    buf.append( "}" );
    buf.append( "," ).append( acknowledgment != null
      ? acknowledgment.toString()
      : "" ).append( "," ).append( cleared != null
      ? cleared.toString()
      : "" );
    if ( commentInfo != null )
    {
      it = commentInfo.iterator();
      while ( it.hasNext() )
      {
        // Comments follow the clear field, each prefixed by ":" rather than by a comma.
        buf.append( ":" ).append( it.next() );
      }
    }
    return buf.toString();
  }
}
