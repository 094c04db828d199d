package com.alrivo.wactionstore;

import com.alrivo.recovery.ImmutableStemma;
import com.alrivo.recovery.Stemma;

import java.util.Set;

/**
 * Manages the checkpoint positions ({@link com.alrivo.recovery.Stemma})
 * of the {@link WAction}s persisted by a {@link WActionStore}.
 */
public interface CheckpointManager {

    /**
     * Retrieve the checkpointed positions of a {@link com.alrivo.wactionstore.WActionStore}.
     *
     * @param storeName The name of the {@link WActionStore}
     * @return The checkpoint positions
     */
    Set<ImmutableStemma> getEndpointCheckpoint(String storeName);

    /**
     * Retrieve the checkpointed positions of a component.
     *
     * @param dataType The name of the component
     * @return The checkpoint positions
     */
    Set<ImmutableStemma> getComponentCheckpoint(String dataType);

    /**
     * Add a checkpoint for the given WAction in the given store.
     *
     * @param storeName       The name of the {@link WActionStore}
     *                        that persisted the {@link WAction}
     * @param wAction         The WAction being checkpointed
     * @param checkpointStemma The position of the WAction
     */
    public void add(String storeName, WAction wAction,
                    Stemma checkpointStemma);
    /**
     * Flush the checkpoints of the given store that are older than
     * the given time.
     *
     * @param storeName   the store name
     * @param flushAtTime checkpoints with a timestamp before this epoch time
     *                    may be flushed
     */
    void flushCheckpointBefore(String storeName, long flushAtTime);


    /**
     * Remove any checkpoint information for the given name.
     *
     * @param name The name of the data type
     */
    void remove(String name);

    /**
     * Remove any checkpoint WActions which are no longer valid.
     *
     * @param dataType The name of the data type
     */
    void removeInvalidWActions(String dataType);

    /**
     * Close the checkpoints of a store.
     *
     * @param name The name of the WActionStore
     */
    void closeWactionStore(String name);

    /**
     * Write an empty checkpoint for the store.
     *
     * @param storeName The name of the WAction store.
     */
    void writeBlankCheckpoint(String storeName);
}
