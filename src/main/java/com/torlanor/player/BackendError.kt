package com.torlanor.player

/** Erreur d'un appel au panel ou au fournisseur, avec son statut HTTP. */
class BackendError(val status: Int, message: String) : Exception(message)
