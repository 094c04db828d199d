package com.alrivo.analytics.genetic.scoring;

import com.alrivo.analytics.genetic.GeneticAlgorithm;
import com.alrivo.analytics.genetic.population.Individual;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.proc.events.WAEvent;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.components.Stream;
import com.alrivo.runtime.containers.TaskEvent;
import com.alrivo.runtime.meta.MetaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Scores the values to a provided WebAction stream, intercepting the result from the plugin adapter
 */
public class StreamScorer extends PlatformScorer {
	String streamName;
	Stream streamObject;

	public StreamScorer(String user, String password, String namespace, String streamName) throws Exception {
		super(user, password, namespace);
		this.streamName = streamName;
		//Open a reference to the stream that can be manipulated
		MetaInfo.Stream stream = (MetaInfo.Stream) MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.STREAM, namespace, streamName, null, token);
		// Resolves the running stream once; a missing stream name fails here with an exception.
		streamObject = (Stream) Server.server.getOpenObject(stream.getUuid());
	}

	@Override
	public void score(final Individual agent) throws Exception {
		// Must be set before the event is sent so the adapter reads this agent.
		GeneticAlgorithm.exposedAgent = agent;	//Expose the agent to the adapter
		WAEvent event = new WAEvent(); //Fabricate a WAEvent object from the arguments

		// Event fields follow parameter order, one raw value per parameter.
		event.data = new Object[agent.values.length];
		int ndatap = event.data.length;
		for (int index = 0; index < ndatap; index++)
			event.data[index] = agent.values[index].value;

		//Create an event container to send into the stream
		List<com.alrivo.runtime.containers.WAEvent> list = new ArrayList<>();
		list.add(new com.alrivo.runtime.containers.WAEvent(event));
		TaskEvent streamEvent = TaskEvent.createStreamEvent(list);

		//Send the event and wait for the exposedScore variable to change thru synchronization
		synchronized(GeneticAlgorithm.evaluationMonitor) {
			do {
				// The event is resent on every spurious wakeup, so the stream may see the same
				// values more than once.
				streamObject.receive(0, streamEvent);
				GeneticAlgorithm.evaluationMonitor.wait();
			} while (!GeneticAlgorithm.evaluationMonitor.compareAndSet(true, false));
		}
		// Read after the flag was consumed, so the score is the one published for this event.
		agent.score = GeneticAlgorithm.exposedScore;
	}

}
