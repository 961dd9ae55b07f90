package session

/**
 * One start or stop request; tokens are compared by identity.
 */
class SessionToken
