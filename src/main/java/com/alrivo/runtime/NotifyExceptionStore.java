/*
 * Turns exceptions raised by flow components into ExceptionEvent records and publishes them to the
 * server's exception stream. The public notify overloads differ only in which details the caller
 * supplies. When no ExceptionType is given it is derived from the exception and the component's
 * meta type. The action type is IGNORE unless passed directly or through an ExceptionPayload. Each
 * overload names the application "namespace.name" from the component's top-level flow; the private
 * notify then publishes only if that application has an exception store name set. All calls go
 * through one shared instance, and publishing is serialized on it.
 */
package com.alrivo.runtime;

import com.alrivo.event.Event;
import com.alrivo.exception.ExceptionPayload;
import com.alrivo.exceptionhandling.ExceptionType;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.channels.Channel;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.components.Stream;
import com.alrivo.runtime.containers.TaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class collects together exception information and put it into an Exception Stream
 */

public class NotifyExceptionStore {

	/**
	 * Eagerly created single instance; its lock guards publishException.
	 */
	private static NotifyExceptionStore notifyExceptionStore = new
			NotifyExceptionStore();
	private static final Logger logger = 
		LogManager.getLogger(NotifyExceptionStore.class);
	
	public static NotifyExceptionStore getInstance() {
		return notifyExceptionStore;
	}


	/**
	 * May return null, in which case publishException skips the event.
	 */
	public Stream getExceptionStream() throws Exception{
		return BaseServer.getBaseServer().getExceptionStream();
	}

	/**
	 * Action used by every overload that takes no action type from the caller or a payload.
	 */
	private ActionType getDefaultAction() {
		return ActionType.IGNORE;
	}

	/**
	 * Caller supplies the exception type; related entity and exception code are left null.
	 */
	public void notify(FlowComponent flowComponent, ExceptionType exceptionType,
			Exception exception, long epochNumber, 
			String relatedActivity, Event[] relatedObjects) {
		MetaInfo.Flow app = (MetaInfo.Flow) flowComponent.getTopLevelFlow()	.getMetaInfo();
		// Example: a flow named Orders in namespace admin gives "admin.Orders".
		String appName = app.getNsName() + '.' + app.getName();
		ActionType actionType = getDefaultAction();
		ExceptionEvent ee = new ExceptionEvent(exceptionType, actionType, appName,
				app.uuid, flowComponent.getMetaFullName(), flowComponent.getMetaType(),
				exception.getClass().getName(), exception.getMessage(), 
				epochNumber,relatedActivity, relatedObjects, null, null);
		notify(ee);
	}

	/**
	 * Like the overload above, but also carries the related entity and exception code.
	 */
	public void notify(FlowComponent flowComponent, ExceptionType exceptionType,
			Exception exception, long epochNumber, 
			String relatedActivity, Event[] relatedObjects,
			String relatedEntity, String exceptionCode) {
		MetaInfo.Flow app = (MetaInfo.Flow) flowComponent.getTopLevelFlow()	.getMetaInfo();
		String appName = app.getNsName() + '.' + app.getName();
		ActionType actionType = getDefaultAction();
		ExceptionEvent ee = new ExceptionEvent(exceptionType, actionType, appName,
				app.uuid, flowComponent.getMetaFullName(), flowComponent.getMetaType(),
				exception.getClass().getName(), exception.getMessage(), 
				epochNumber,relatedActivity, relatedObjects, relatedEntity,
				exceptionCode);
		notify(ee);
	}

	/**
	 * Unpacks the payload so its entity, code and action type reach the overload that accepts an
	 * explicit action.
	 */
	public void notify(FlowComponent flowComponent,
			Exception exception, long epochNumber, 
			String relatedActivity, Event[] relatedObjects,
			ExceptionPayload exceptionPayload) {
		notify(flowComponent, exception, epochNumber, relatedActivity,
				relatedObjects, exceptionPayload.getRelatedEntity(), 
				exceptionPayload.getExceptionCode(),
				exceptionPayload.getActionType());
	}

	/**
	 * Derives the exception type, then delegates with null entity and code and the default action.
	 */
	public void notify(FlowComponent flowComponent,
			Exception exception, long epochNumber, 
			String relatedActivity, Event[] relatedObjects) {
		ExceptionType exceptionType =  
				ExceptionType.getExceptionType(exception, flowComponent.getMetaType());
		notify(flowComponent, exceptionType, exception, epochNumber,
				relatedActivity, relatedObjects, null, null);
	}

	/**
	 * This method is called by the components to store their exception.
	 *
	 * @param flowComponent the component which encountered the exception
	 * @param exception exception encountered
	 * @param epochNumber epoch number when the exception occurred
	 * @param relatedActivity activity during which the exception occurred
	 * @param relatedObjects events related to the exception
	 * @param relatedEntity entity related to the exception
	 * @param exceptionCode code of the exception
	 */
	public void notify(FlowComponent flowComponent,
			Exception exception, long epochNumber, 
			String relatedActivity, Event[] relatedObjects,
			String relatedEntity, String exceptionCode) {
		ExceptionType exceptionType =  
				ExceptionType.getExceptionType(exception, flowComponent.getMetaType());
		notify(flowComponent, exceptionType, exception, epochNumber,
				relatedActivity, relatedObjects, relatedEntity, exceptionCode);
	}

	/**
	 * The only overload that takes the action type from its caller rather than the default.
	 */
	public void notify(FlowComponent flowComponent,
			Exception exception, long epochNumber, 
			String relatedActivity, Event[] relatedObjects,
			String relatedEntity, String exceptionCode, ActionType actionType) {
		ExceptionType exceptionType =  
				ExceptionType.getExceptionType(exception, flowComponent.getMetaType());
		MetaInfo.Flow app = (MetaInfo.Flow) flowComponent.getTopLevelFlow()	.getMetaInfo();
		String appName = app.getNsName() + '.' + app.getName();

		ExceptionEvent ee = new ExceptionEvent(exceptionType, actionType, appName,
				app.uuid, flowComponent.getMetaFullName(), flowComponent.getMetaType(),
				exception.getClass().getName(), exception.getMessage(), 
				epochNumber,relatedActivity, relatedObjects, relatedEntity,
				exceptionCode);
		notify(ee);
	}
	
	/**
	 * Reloads the application by the event's appid using the current security token. Without an
	 * exception store name the event is only logged as a warning. A repository error is logged and
	 * the event is dropped, so nothing propagates to the reporting component.
	 */
	private void notify(ExceptionEvent exceptionEvent){
		try {
			MetaInfo.Flow application = (MetaInfo.Flow) MetadataRepository.getINSTANCE().getMetaObjectByUUID(new UUID(exceptionEvent.appid), WASecurityManager.get().getTOKEN());
			if ((application.exceptionstoreName==null) ||
					(application.exceptionstoreName.isEmpty())){
				logger.warn("No Exceptionstore set for this application to store the exceptions.");
			} else {
				publishException(exceptionEvent);
			}
		} catch (MetaDataRepositoryException ex) {
			logger.warn("Due to , "+ex.getMessage()+", exception "+exceptionEvent.message+"cannot push to the Exceptionstore. Please try Again.");
		}
	}
	
	public void publishException(ExceptionEvent event) {
		// Serializes publishing across threads on the shared instance.
		synchronized (this) {
			try {
				logger.debug("publishing exception to exceptionStream: {}", event);
				Stream exceptionStream = getExceptionStream();

				// A missing stream or channel drops the event silently.
				if (exceptionStream != null) {
					Channel channel = exceptionStream.getChannel();
					if(channel != null) {
						logger.debug("channel name: {}, channel: {}", channel.getSubscribersCount(), channel);
						// The single event is wrapped in a one-element batch, the form
						// createStreamEvent takes.
						List<WAEvent> jsonBatch = new ArrayList<WAEvent>();
						jsonBatch.add(new WAEvent(event));
						channel.publish(TaskEvent.createStreamEvent(jsonBatch));
					}
				}
			} catch (Exception ex) {
				// Failures are logged at info and swallowed, so reporting an exception never
				// throws back into the component.
				logger.info("Problem publishing exception event",ex);
			}
		}
	}
}
