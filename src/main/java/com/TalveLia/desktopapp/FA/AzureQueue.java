/*
 * Builds Azure Storage queue clients from a connection string and a queue name; main only builds a
 * service client from FAGlobal's pull-queue connection string and makes no call on it.
 */
package com.TalveLia.desktopapp.FA;

import com.azure.storage.queue.QueueClient;
import com.azure.storage.queue.QueueClientBuilder;
import com.azure.storage.queue.QueueServiceClient;
import com.azure.storage.queue.QueueServiceClientBuilder;

public class AzureQueue {
    public static QueueClient getQueue(String connectionString, String queueName){
        return new QueueClientBuilder()
                .connectionString(connectionString)
                .queueName(queueName)
                .buildClient();
    }
    
    public static void main(String args[]){
      QueueServiceClientBuilder builder=  new QueueServiceClientBuilder().connectionString(FAGlobal.pullQueueConnectionString);
      QueueServiceClient client= builder.buildClient();
    }
}
