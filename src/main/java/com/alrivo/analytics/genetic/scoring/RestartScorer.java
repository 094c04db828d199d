package com.alrivo.analytics.genetic.scoring;

import com.alrivo.analytics.genetic.GeneticAlgorithm;
import com.alrivo.analytics.genetic.population.Individual;
import com.alrivo.runtime.QueryValidator;
import com.alrivo.runtime.Server;

/**
 * A scoring function that runs an entire WebAction application and intercepts the output score from the plugin scoring adapter
 */
public class RestartScorer extends PlatformScorer {
	public RestartScorer(String user, String password, String application) throws Exception {
		super(user, password, application);
		// Context and update mode must be set before score issues flow statements.
		queryValidator.createNewContext(token);
		queryValidator.setUpdateMode(true);
	}

	@Override
	public void score(final Individual agent) throws Exception {
		//Expose the agent to the adapter
		GeneticAlgorithm.exposedAgent = agent;
		// Entering the monitor before starting the application keeps the score notification from
		// arriving before wait begins.
		synchronized(GeneticAlgorithm.evaluationMonitor) {
			queryValidator.CreateStartFlowStatement(token, namespace, "APPLICATION");
			// Loops because wait can wake spuriously; only a true flag, reset to false here, ends
			// the wait.
			do
				GeneticAlgorithm.evaluationMonitor.wait();
			while (!GeneticAlgorithm.evaluationMonitor.compareAndSet(true, false));
		}
		// The application is stopped after the lock is released and before the score is read.
		queryValidator.CreateStopFlowStatement(token, namespace, "APPLICATION");
		agent.score = GeneticAlgorithm.exposedScore;
	}

	protected QueryValidator queryValidator = new QueryValidator(Server.server);
}
