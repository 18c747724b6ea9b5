/*
 * Empties the queue named by FAGlobal.masterQueueName on the pull-queue account, then tells the
 * user with a dialog. A token is fetched only if none is cached, and the queue is left untouched
 * when no token can be obtained.
 */
package com.TalveLia.desktopapp.FA;

import com.azure.storage.queue.QueueClient;
import com.azure.storage.queue.QueueClientBuilder;

import javax.swing.JOptionPane;

public class ClearQueue {
    public static void clear(){
        if (FAGlobal.token.isEmpty()) {
            FAGlobal.token = (new Token().getToken());
        }

        if (FAGlobal.token.isEmpty()) {
            System.out.println("Token not found");
            return;
        }
        String connectionString = FAGlobal.pullQueueConnectionString;
        String queueName = FAGlobal.masterQueueName;

        QueueClient queueClient = new QueueClientBuilder()
                .connectionString(connectionString)
                .queueName(queueName)
                .buildClient();

        queueClient.clearMessages();
        JOptionPane.showMessageDialog(null,queueName+" Queue Cleared");  
       
    }
    
}
