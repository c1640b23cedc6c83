package com.torravio.jpamapper.model;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Table;

import lombok.Data;

/**
 * A table registered for generation: its entity name and package in the key, and the project and
 * flags ("1" for on) that TableMapper reads.
 */
@Data
@javax.persistence.Entity(name = "Entity")
@Table(name = "ENTITY")
public class Entity implements Serializable
{

    private static final long serialVersionUID = 2L;

    @EmbeddedId
    private EntityKey pk;

    private String project;

    private String optimisticLocking;

    private String createReferences;

    private String history;

    private String javaExtends;

    private String javaImplements;

}
