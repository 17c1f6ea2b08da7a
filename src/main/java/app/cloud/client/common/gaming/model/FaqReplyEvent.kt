package app.cloud.client.common.gaming.model

/** Posted on the bus when the user has read one feedback reply. */
class FaqReplyEvent
