package com.dalnetec.isptv.data.tmdb

/** Metadata lookups for movies and series. */
class TmdbRepository
