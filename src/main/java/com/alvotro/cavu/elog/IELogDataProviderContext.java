/*
 * Gives callers such as AlarmReceiver access to the current event-log provider.
 */
package com.alvotro.cavu.elog;

public interface IELogDataProviderContext {
  public IELogDataProvider getELogDataProvider();
}
